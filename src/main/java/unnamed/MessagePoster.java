/*
 * Keeps the loader activity and shows a titled message by handing a DialogRunnable to
 * runOnUiThread, so callers on background threads can use it.
 */
package unnamed;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class MessagePoster {

    public final MobsikLoaderActivity activity;

    public MessagePoster(MobsikLoaderActivity activity) {
        this.activity = activity;
    }

    public final void showMessage(String title, String message) {
        DialogRunnable dialogRunnable = new DialogRunnable(this, title, message);
        this.activity.runOnUiThread(dialogRunnable);
    }
}
