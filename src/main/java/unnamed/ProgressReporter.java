/*
 * Shows a counting state on the preloader. It hides the download panel, sets the status to the
 * title followed by the number, and shows the readyTip text. The ring displays that number with
 * its animation stopped and no percent or label, and the action views are cleared.
 */
package unnamed;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ProgressReporter implements Runnable {

    public final MobsikLoaderActivity activity;
    public final String title;
    public final int progress;

    public ProgressReporter(MobsikLoaderActivity activity, String title, int progress) {
        this.activity = activity;
        this.title = title;
        this.progress = progress;
    }

    @Override
    public final void run() {
        {
            PreloaderView preloaderView = this.activity.gameScreen;
            preloaderView.downloadPanel.setVisibility(8);
            preloaderView.statusView.setText(this.title + " " + this.progress);
            preloaderView.tipView.setText(preloaderView.preloaderConfig.optString("readyTip", "Приятной игры!"));
            ProgressRingView progressRingView = preloaderView.indicator;
            progressRingView.stopAnimator();
            // Negative values are shown as 0.
            progressRingView.count = Math.max(0, this.progress);
            progressRingView.percent = -1;
            progressRingView.label = null;
            progressRingView.invalidate();
            preloaderView.clearActionViews();
        }
    }
}
