package unnamed;

/** A different game is already saved and may not be replaced. */
public final class PayloadConflictException extends Exception {
    public PayloadConflictException() {
        super("saved game differs from the published game");
    }
}
