package unnamed;

/**
 * The installed or offered Core does not meet the version rule; carries the rule's version and
 * minimum version code.
 */
public class CoreException extends Exception {
    public final String version;
    public final long minValue;

    public CoreException(VersionRule rule, Exception cause) {
        super("Core update required: version=" + rule.version + ", versionCode=" + rule.minValue, cause);
        this.version = rule.version;
        this.minValue = rule.minValue;
    }
}
