package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final PreloaderView owner;

    public ButtonClickListener(PreloaderView preloaderView, int i) {
        this.action = i;
        this.owner = preloaderView;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        PreloaderView preloaderView = this.owner;
        switch (i) {
            case 0:
                preloaderView.diagnosticsCallback.run();
                return;
            case 1:
                preloaderView.openUrl(preloaderView.config.optString("telegramUrl", "https://t.me/example_channel"));
                return;
            case 2:
                preloaderView.openUrl(preloaderView.config.optString("storeUrl", "https://catalog.example/"));
                return;
            default:
                preloaderView.openUrl(preloaderView.config.optString("telegramUrl", "https://t.me/example_channel"));
                return;
        }
    }
}
