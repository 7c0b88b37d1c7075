package unnamed;

import java.io.File;

import org.json.JSONObject;

public final class GameEntry {
    public final File file;
    public final JSONObject json;
    public final ReadyPayload info;
    public final long timestamp;
    public final String title;

    public GameEntry(File file, JSONObject json, long timestamp, String title, ReadyPayload info) {
        this.file = file;
        this.json = json;
        this.timestamp = timestamp;
        // A null title becomes an empty string and others are trimmed, so title is never null.
        this.title = title != null ? title.trim() : "";
        this.info = info;
    }
}
