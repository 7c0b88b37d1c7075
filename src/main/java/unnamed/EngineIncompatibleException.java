/*
 * Builds its message from a PayloadInfo. Type 5 reports the actual and required versions, and any
 * other type uses the lowercased EngineStatus description.
 */
package unnamed;

import java.util.Locale;

public final class EngineIncompatibleException extends Exception {
    public EngineIncompatibleException(PayloadInfo result) {
        super(result.type == 5
                ? "engine version outdated: actual=" + result.actual + " required=" + result.required
                : "engine incompatible: " + EngineStatus.describe(result.type).toLowerCase(Locale.ROOT));
    }
}
