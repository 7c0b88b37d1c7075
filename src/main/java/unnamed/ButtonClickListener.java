/*
 * Handles clicks on PreloaderView buttons using the action code fixed at construction. Code 0 runs
 * the diagnostics callback, 2 opens the configured store URL, and 1 or any other code opens the
 * configured Telegram URL. Each URL falls back to a built-in address when the config lacks its
 * key.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final PreloaderView owner;

    public ButtonClickListener(PreloaderView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                owner.diagnosticsCallback.run();
                return;
            case 1:
                owner.openUrl(owner.config.optString("telegramUrl", "https://t.me/example_channel"));
                return;
            case 2:
                owner.openUrl(owner.config.optString("storeUrl", "https://catalog.example/"));
                return;
            default:
                owner.openUrl(owner.config.optString("telegramUrl", "https://t.me/example_channel"));
                return;
        }
    }
}
