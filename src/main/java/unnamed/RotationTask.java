/*
 * Cycles through the owner's enabled scenes, showing one per run and reposting itself on the
 * owner's handler until loadFinished becomes true.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RotationTask implements Runnable {
    public final PreloaderView owner;

    public RotationTask(PreloaderView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.loadFinished)
            return;
        JSONArray enabledScenes = owner.enabledScenes;
        // enabledScenes must not be empty, or the modulo by zero throws.
        JSONObject currentScene = enabledScenes.optJSONObject(owner.sceneIndex % enabledScenes.length());
        owner.sceneIndex++;
        if (currentScene != null)
            owner.showSection(currentScene.optString("kind", "game"), currentScene);
        // The delay is durationSeconds rounded and clamped to 2..15 seconds, or 4 without a scene:
        // 0.5 rounds to 1 and becomes 2, and 20 becomes 15.
        int delay = currentScene == null
                ? 4
                : Math.max(2, Math.min(15, (int) Math.round(currentScene.optDouble("durationSeconds", 4.0))));
        owner.mainHandler.postDelayed(this, delay * 1000L);
    }
}
