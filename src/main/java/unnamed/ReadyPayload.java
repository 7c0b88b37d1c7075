package unnamed;

import java.io.File;

import org.json.JSONObject;

/** A prepared game: its delivery folder, game and Core files and the signed manifest. */
public final class ReadyPayload {
    public final File root;
    public final File gameFile;
    public final File engineFile;
    public final JSONObject manifest;
    /** True when the game was found ready on the device, false when it was just prepared. */
    public final boolean repeatLaunch;

    public ReadyPayload(File root, File gameFile, File engineFile, JSONObject manifest, boolean repeatLaunch) {
        this.root = root;
        this.gameFile = gameFile;
        this.engineFile = engineFile;
        this.manifest = manifest;
        this.repeatLaunch = repeatLaunch;
    }
}
