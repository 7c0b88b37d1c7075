/*
 * Holds a minimum version name and an optional minimum numeric value. isAllowed accepts a
 * non-empty actual version that RemotePayloadManager.compareVersionStrings ranks at least equal to
 * the minimum. When minValue is positive, the actual value must also be at least minValue.
 */
package unnamed;

public final class VersionRule {
    public final boolean signedMinimum;
    public final long minValue;
    public final boolean requiresVersionName = true;
    public final String version;

    public VersionRule(String version, long minValue, boolean signedMinimum, int unused) {
        this.version = version;
        this.minValue = minValue;
        this.signedMinimum = signedMinimum;
    }

    public final boolean isAllowed(String actualVersion, long actualValue) {
        if (!requiresVersionName) {
            return true;
        }
        return actualVersion != null
                && actualVersion.length() != 0
                && RemotePayloadManager.compareVersionStrings(actualVersion, version) >= 0
                && (minValue <= 0 || actualValue >= minValue);
    }
}
