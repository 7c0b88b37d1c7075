/*
 * Applies one download progress report to the preloader screen: status texts, progress bar, ring,
 * sizes, speed and time estimate. Running state lives in PreloaderView fields. tapTotal holds the
 * last seen step, totalBytes and lastUpdateTime hold that step's downloaded and total bytes, and
 * downloadedBytes sums the finished steps. When the step number changes, the previous step's size
 * is folded into downloadedBytes, so later steps can show progress across the whole download. The
 * first report also switches the view to its "game" section.
 */
package unnamed;

import android.widget.ProgressBar;

import org.json.JSONObject;

public final class DownloadProgressUpdater implements Runnable {

    public final MessagePoster owner;
    public final int step;
    public final int stepCount;
    public final long downloaded;
    public final long total;
    public final long speed;

    public DownloadProgressUpdater(MessagePoster owner, int step, int stepCount, long downloaded, long total, long speed) {
        this.owner = owner;
        this.step = step;
        this.stepCount = stepCount;
        this.downloaded = downloaded;
        this.total = total;
        this.speed = speed;
    }

    @Override
    public final void run() {
        {
            PreloaderView preloaderView = this.owner.activity.gameScreen;
            ProgressBar progressBar = preloaderView.progressBar;
            JSONObject config = preloaderView.preloaderConfig;
            int previousStep = preloaderView.tapTotal;
            // A tapTotal of 0 means no report has been applied yet.
            boolean firstStep = previousStep == 0;
            if (this.step != previousStep) {
                if (previousStep > 0) {
                    // Adds the larger of the previous step's total and downloaded bytes, so a step
                    // with an unknown total still counts what it fetched. For example, 40 of 50 MB
                    // adds 50 MB.
                    preloaderView.downloadedBytes += Math.max(preloaderView.lastUpdateTime, preloaderView.totalBytes);
                }
                preloaderView.tapTotal = this.step;
            }
            preloaderView.totalBytes = Math.max(0, this.downloaded);
            preloaderView.lastUpdateTime = Math.max(0, this.total);
            preloaderView.statusView.setText(config.optString("downloadText", config.optString("remoteDownloadTitle", "Скачиваем файлы игры")));
            preloaderView.tipView.setText(config.optString("downloadHint", config.optString("remoteDownloadDetail", "Не закрывайте приложение — всё произойдёт автоматически.")));
            preloaderView.clearActionViews();
            preloaderView.downloadPanel.setVisibility(0);
            if (firstStep) {
                // A null token makes removeCallbacksAndMessages drop every pending callback and
                // message on mainHandler.
                preloaderView.mainHandler.removeCallbacksAndMessages(null);
                preloaderView.showSection("game", null);
            }
            // The fraction covers the current step only and is capped at 1. An unknown total (0 or
            // less) gives 0, and the bar turns indeterminate below.
            double fraction = this.total > 0
                    ? Math.min(1.0, this.downloaded / (double) this.total)
                    : 0;

            long shownLength = this.downloaded;
            long shownTotal = this.total;
            // From step 2 on, with a known total, finished steps are added to both sides. For
            // example, 50 MB done before plus 10 of 30 MB now shows 60 of 80 MB, which is 75%.
            int combined = this.step > 1 && this.total > 0 ? 1 : 0;
            if (combined != 0) {
                shownLength = preloaderView.downloadedBytes + this.downloaded;
                shownTotal = preloaderView.downloadedBytes + this.total;
                if (shownTotal > 0) {
                    fraction = Math.min(1.0, shownLength / (double) shownTotal);
                }
            }
            progressBar.setIndeterminate(this.total <= 0);
            if (this.total > 0) {
                // Progress is set in thousandths, so a fraction of 0.75 becomes 750.
                progressBar.setProgress((int) Math.round(fraction * 1000.0));
            }
            preloaderView.gameFilesLabel.setText(this.stepCount > 1 ? "ФАЙЛЫ ИГРЫ · ШАГ " + this.step + " ИЗ " + this.stepCount : "ФАЙЛЫ ИГРЫ");
            preloaderView.gameFilesValue.setText(this.total > 0 ? Math.round(fraction * 100) + "%" : "");
            // -1 marks an unknown percentage, and the ring then runs its animator instead of
            // showing a number.
            int percent = this.total > 0 ? (int) Math.round(fraction * 100.0) : -1;
            ProgressRingView progressRingView = preloaderView.indicator;
            progressRingView.count = 0;
            progressRingView.label = null;
            progressRingView.percent = percent >= 0 ? Math.max(0, Math.min(100, percent)) : -1;
            progressRingView.color = progressRingView.baseColor;
            if (percent >= 0) {
                progressRingView.stopAnimator();
            } else if (progressRingView.animator == null) {
                progressRingView.startAnimator();
            }
            progressRingView.invalidate();
            preloaderView.downloadedSizeView.setText(this.total > 0 ? "Загружено " + PreloaderView.formatSize(shownLength) + " из " + PreloaderView.formatSize(shownTotal) : "Загружено " + PreloaderView.formatSize(shownLength));
            preloaderView.speedView.setText(this.speed > 0 ? PreloaderView.formatSize(this.speed) + "/с" : "Определяем скорость…");
            String hint = "Считаем время…";
            if (this.speed > 0 && this.total > this.downloaded) {
                // The estimate uses only the current step's remaining bytes, with integer
                // division. For example, 150 s gives "2 мин 30 с", and anything under a second
                // shows 1 s.
                long etaSeconds = (this.total - this.downloaded) / this.speed;
                if (etaSeconds < 60) {
                    hint = "Осталось ≈ " + Math.max(1, etaSeconds) + " с";
                } else if (etaSeconds < 3600) {
                    hint = "Осталось ≈ " + (etaSeconds / 60) + " мин " + (etaSeconds % 60) + " с";
                } else {
                    hint = "Осталось ≈ " + (etaSeconds / 3600) + " ч " + ((etaSeconds % 3600) / 60) + " мин";
                }
            }
            preloaderView.etaView.setText(hint);
        }
    }
}
