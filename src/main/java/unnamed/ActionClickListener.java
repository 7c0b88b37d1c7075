/*
 * Dispatches a click to one of several actions chosen by an integer kind fixed at construction.
 * Kinds 0 to 2 treat the target as a PreloaderView and open a URL read from its config, with a
 * default when the key is absent. Any other kind runs the target as a Runnable.
 */
package unnamed;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Each branch casts target, so the object passed to the constructor must match the kind it
        // is paired with; kinds 0 and 2 read the same config key.
        switch (kind) {
            case 0:
                PreloaderView previewView = (PreloaderView) target;
                previewView.openUrl(previewView.config.optString("telegramUrl", "https://t.me/example_channel"));
                break;
            case 1:
                PreloaderView storeView = (PreloaderView) target;
                storeView.openUrl(storeView.config.optString("storeUrl", "https://store.example/"));
                break;
            case 2:
                PreloaderView engineIncompatibleView = (PreloaderView) target;
                engineIncompatibleView.openUrl(engineIncompatibleView.config.optString("telegramUrl", "https://t.me/example_channel"));
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
