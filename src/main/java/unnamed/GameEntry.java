package unnamed;

import java.io.File;

import org.json.JSONObject;

public final class GameEntry {
    public final File directory;
    public final JSONObject manifest;
    public final ReadyPayload info;
    public final long maximumVersionCode;
    public final String minimumVersion;

    public GameEntry(File directory, JSONObject manifest, long maximumVersionCode, String minimumVersion, ReadyPayload info) {
        this.directory = directory;
        this.manifest = manifest;
        this.maximumVersionCode = maximumVersionCode;
        // A null minimum version becomes an empty string and others are trimmed, so it is never null.
        this.minimumVersion = minimumVersion != null ? minimumVersion.trim() : "";
        this.info = info;
    }
}
