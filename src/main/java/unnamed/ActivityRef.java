package unnamed;

import java.io.File;
import java.util.Locale;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ActivityRef {
    public final Object activity;

    public ActivityRef(File file, String str) {
        this.activity = file;
        if (str != null) {
            str.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Shows the status through ApkInspector at once, then posts label and detail to the UI thread
     * as a type 0 worker. Needs an activity-backed instance.
     */
    public void notifyUi(String key, String status) {
        MobsikLoaderActivity mobsikLoaderActivity = (MobsikLoaderActivity) this.activity;
        ApkInspector.showStatus(mobsikLoaderActivity, key, null);
        mobsikLoaderActivity.runOnUiThread(new RelatedWorker(this, key, status, 0));
    }

    public ActivityRef(MobsikLoaderActivity mobsikLoaderActivity) {
        this.activity = mobsikLoaderActivity;
    }
}
