package unnamed;

import android.view.View;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ReadyNotifier implements Runnable {
    public final MobsikLoaderActivity activity;

    public final String title;
    public final int level;

    public ReadyNotifier(MobsikLoaderActivity activity, String title, int level) {
        this.activity = activity;
        this.title = title;
        this.level = level;
    }

    @Override
    public final void run() {
        PreloaderView screen = this.activity.preloaderView;
        screen.downloadPanel.setVisibility(View.GONE);
        // The level is joined with one space: title "Level", level 3 gives "Level 3".
        screen.statusText.setText(this.title + " " + this.level);
        screen.tipText.setText(screen.preloaderConfig.optString("readyTip", "Приятной игры!"));
        ProgressRingView ring = screen.progressRing;
        ring.stopAnimator();
        // A negative level is clamped to 0 on the ring, but the status text still shows the raw
        // value.
        ring.count = Math.max(0, this.level);
        ring.percent = -1;
        ring.label = null;
        ring.invalidate();
        screen.clearActionViews();
    }
}
