/*
 * A checked exception whose fixed message says the current Core release is unavailable.
 */
package unnamed;

public final class CoreUnavailableException extends Exception {
    public CoreUnavailableException() {
        super("current Core release is unavailable");
    }
}
