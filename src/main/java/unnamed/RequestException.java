/*
 * A CoreException subtype that passes a VersionRule and the underlying cause straight to the
 * superclass.
 */
package unnamed;

public final class RequestException extends CoreException {
    public RequestException(VersionRule rule, Exception cause) {
        super(rule, cause);
    }
}
