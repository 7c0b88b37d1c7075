package unnamed;

public final class VersionRule {
    public final boolean flag;
    public final long minValue;
    public final boolean enabled = true;
    public final String version;

    public VersionRule(String version, long minValue, boolean deprecated, int unusedA) {
        this.version = version;
        this.minValue = minValue;
        this.flag = deprecated;
    }

    public final boolean isAllowed(String actualVersion, long actualValue) {
        if (!enabled) {
            return true;
        }
        // Passes only for a non-empty version at or above the required one. When minValue is
        // positive, actualValue must also reach it; minValue ≤ 0 skips that check.
        return actualVersion != null
                && actualVersion.length() != 0
                && RemotePayloadManager.compareVersionStrings(actualVersion, version) >= 0
                && (minValue <= 0 || actualValue >= minValue);
    }
}
