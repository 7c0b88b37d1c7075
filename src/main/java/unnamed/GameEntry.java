package unnamed;

import java.io.File;

import org.json.JSONObject;

public final class GameEntry {
    public final File directory;
    public final JSONObject manifest;
    public final ReadyPayload readyPayload;
    public final long minimumVersionCode;
    public final String minimumVersion;

    public GameEntry(File directory, JSONObject manifest, long minimumVersionCode, String minimumVersion, ReadyPayload readyPayload) {
        this.directory = directory;
        this.manifest = manifest;
        this.minimumVersionCode = minimumVersionCode;
        // A null minimum version becomes an empty string and others are trimmed, so it is never null.
        this.minimumVersion = minimumVersion != null ? minimumVersion.trim() : "";
        this.readyPayload = readyPayload;
    }
}
