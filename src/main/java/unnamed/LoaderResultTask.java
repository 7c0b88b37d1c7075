/*
 * Carries one result from background loader work back to the loader activity and applies it
 * according to kind: kind 0 stores a QA setup, kind 1 a selected game, and any other kind treats
 * the payload as a package name.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/* Applies worker results on the UI thread; the default kind opens an app's system details page. */
public final class LoaderResultTask implements Runnable {
    public final int kind;
    public final MobsikLoaderActivity activity;
    public final Object payload;
    public LoaderResultTask(MobsikLoaderActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                // Clearing busy before storing the result lets the activity accept new work; each
                // payload cast throws ClassCastException if kind and payload type do not match.
                activity.busy = false;
                activity.qaSetup = (ActivityRef) payload;
                activity.qaReady = true;
                activity.startLoading(false);
                break;
            case 1:
                activity.busy = false;
                activity.selectedGame = (GameEntry) payload;
                // A null game is an expected result here and routes to the missing-game screen
                // instead of continuing.
                if (activity.selectedGame == null) activity.showMissingGame();
                else activity.continueWithGame();
                break;
            default:
                String packageName = (String) payload;
                try {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
                } catch (Throwable ignored) { }
                break;
        }
    }

}
