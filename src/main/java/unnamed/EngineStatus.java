package unnamed;

/** Short descriptions of the PayloadInfo types that ApkInspector.check returns. */
public abstract class EngineStatus {
    public static String describe(int type) {
        switch (type) {
            case 1: return "Compatible";
            case 2: return "APK missing or unreadable";
            case 3: return "Signed by another certificate";
            case 4: return "Other package";
            case 5: return "Version outdated";
            case 6: return "Other platform";
            case 7: return "Contract version too old";
            case 8: return "Capability missing";
            case 9: return "Bridge activity missing";
            default: return "Unknown status " + type;
        }
    }
}
