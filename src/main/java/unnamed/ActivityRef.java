/*
 * Holds either a file or the loader activity in one field. notifyUi casts that field to the loader
 * activity, shows the label through ApkInspector, then posts a type 0 RelatedWorker that sets the
 * status on the UI thread.
 */
package unnamed;

import java.io.File;
import java.util.Locale;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ActivityRef {
    public final Object activity;

    public ActivityRef(File file, String sha256) {
        this.activity = file;
        if (sha256 != null) {
            sha256.toLowerCase(Locale.ROOT);
        }
    }

    public void notifyUi(String label, String detail) {
        // The holder must have been built with the activity constructor, because the field is cast
        // to the loader activity here.
        MobsikLoaderActivity mobsikLoaderActivity = (MobsikLoaderActivity) this.activity;
        ApkInspector.showStatus(mobsikLoaderActivity, label, null);
        mobsikLoaderActivity.runOnUiThread(new RelatedWorker(this, label, detail, 0));
    }

    public ActivityRef(MobsikLoaderActivity mobsikLoaderActivity) {
        this.activity = mobsikLoaderActivity;
    }
}
