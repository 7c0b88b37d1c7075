package unnamed;

import android.view.View;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ReadyNotifier implements Runnable {
    public final MobsikLoaderActivity activity;

    public final String title;
    public final int secondsLeft;

    public ReadyNotifier(MobsikLoaderActivity activity, String title, int secondsLeft) {
        this.activity = activity;
        this.title = title;
        this.secondsLeft = secondsLeft;
    }

    @Override
    public final void run() {
        PreloaderView screen = this.activity.preloaderView;
        screen.downloadPanel.setVisibility(View.GONE);
        // The seconds are joined with one space: title "Start in", 3 seconds give "Start in 3".
        screen.statusText.setText(this.title + " " + this.secondsLeft);
        screen.tipText.setText(screen.preloaderConfig.optString("readyTip", "Приятной игры!"));
        ProgressRingView ring = screen.progressRing;
        ring.stopAnimator();
        // A negative count is clamped to 0 on the ring, but the status text still shows the raw
        // value.
        ring.count = Math.max(0, this.secondsLeft);
        ring.percent = -1;
        ring.label = null;
        ring.invalidate();
        screen.clearActionViews();
    }
}
