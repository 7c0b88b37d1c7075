package unnamed;

/** The downloaded game archive is empty or larger than the Loader accepts. */
public final class PayloadMismatchException extends Exception {
    public final long expected = 128L * 1024L * 1024L * 1024L;
    public final long actual;

    public PayloadMismatchException(long actual) {
        super("game payload size out of range: " + actual);
        this.actual = actual;
    }
}
