package unnamed;

import java.util.Locale;

public final class EngineIncompatibleException extends Exception {
    public EngineIncompatibleException(ApkCheckResult result) {
        // Code 5 reports both versions. Other codes use the lowercased status description.
        super(result.code == 5
                ? "engine version outdated: actual=" + result.actual + " required=" + result.required
                : "engine incompatible: " + EngineStatus.describe(result.code).toLowerCase(Locale.ROOT));
    }
}
