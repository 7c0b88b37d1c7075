/*
 * Wraps a key-event callback host so background work can poll the loader activity's destroyed
 * flag.
 */
package unnamed;

import android.view.KeyEvent;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/* Lets background work poll whether the loader activity has been destroyed. */
public final class LoaderStateProbe {
    public final KeyEvent.Callback host;
    public final int kind;
    public LoaderStateProbe(KeyEvent.Callback host, int kind) { this.host = host; this.kind = kind; }
    /**
     * Every kind reads the same destroyed field; the cast throws ClassCastException if the host is
     * not the loader activity.
     */
    public boolean isFinished() {
        switch (kind) {
            case 0: return ((MobsikLoaderActivity) host).destroyed;
            case 1: return ((MobsikLoaderActivity) host).destroyed;
            default: return ((MobsikLoaderActivity) host).destroyed;
        }
    }
}
