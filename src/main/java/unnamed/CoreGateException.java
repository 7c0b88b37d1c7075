package unnamed;

/** The final Core gate before launch refused the installed Core. */
public final class CoreGateException extends CoreException {
    public CoreGateException(VersionRule rule, Exception cause) {
        super(rule, cause);
    }
}
