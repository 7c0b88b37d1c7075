/*
 * Applies one download progress report to the preloader view and keeps running totals across
 * download steps in fields of that view. Each report carries its step number, step count, bytes so
 * far, step size and speed. When the step changes, the previous step's bytes are added to
 * finishedStepBytes before the new values are stored. From these values it fills the status text,
 * progress bar, percentage, ring, size, speed and remaining-time labels. When the size is unknown
 * it shows an indeterminate bar and a spinning ring instead.
 */
package unnamed;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class DownloadProgressTask implements Runnable {
    public final ActivityRef holder;
    public final int step;
    public final int total;
    public final long downloaded;
    public final long size;
    public final long speed;

    public DownloadProgressTask(ActivityRef activityRef, int step, int total, long downloaded, long size, long speed) {
        this.holder = activityRef;
        this.step = step;
        this.total = total;
        this.downloaded = downloaded;
        this.size = size;
        this.speed = speed;
    }

    @Override
    public final void run() {
        double fraction;
        long loadedBytes;
        long totalBytes;
        PreloaderView preloaderView = ((MobsikLoaderActivity) this.holder.activity).preloaderView;
        ProgressBar progressBar = preloaderView.downloadProgress;
        boolean showProgress = preloaderView.showProgress;
        JSONObject config = preloaderView.preloaderConfig;
        // This is read before currentStep is updated, so it is true only for the first report
        // after currentStep was 0. That report clears pending handler work and switches to the
        // game section.
        boolean firstStep = preloaderView.currentStep == 0;
        int step = this.step;
        if (step != preloaderView.currentStep) {
            // The finished step's bytes are carried over into the overall totals
            if (preloaderView.currentStep > 0) {
                // The larger of the stored size and the downloaded bytes is added, so a step whose
                // size was 0 still counts what arrived.
                preloaderView.finishedStepBytes += Math.max(preloaderView.stepSize, preloaderView.stepDownloaded);
            }
            preloaderView.currentStep = step;
        }
        long downloaded = this.downloaded;
        // Negative values are clamped to 0 before they are stored for the next change of step.
        preloaderView.stepDownloaded = Math.max(0L, downloaded);
        long size = this.size;
        preloaderView.stepSize = Math.max(0L, size);
        preloaderView.statusText.setText(config.optString("downloadText", config.optString("remoteDownloadTitle", "Скачиваем файлы игры")));
        preloaderView.tipText.setText(config.optString("downloadHint", config.optString("remoteDownloadDetail", "Не закрывайте приложение — всё произойдёт автоматически.")));
        preloaderView.clearActionViews();
        preloaderView.downloadPanel.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (firstStep) {
            preloaderView.mainHandler.removeCallbacksAndMessages(null);
            preloaderView.showSection("game", null);
        }
        if (size > 0) {
            fraction = Math.min(1.0d, (double) downloaded / size);
        } else {
            fraction = 0.0d;
        }
        // From step 2 on, progress covers the finished steps plus the current one. For example,
        // 100 MB carried plus 20 of 50 MB gives 120 of 150 MB, a fraction of 0.8, a bar value of
        // 800 and 80%.
        if (step > 1 && size > 0) {
            long carried = preloaderView.finishedStepBytes;
            loadedBytes = carried + downloaded;
            totalBytes = carried + size;
            if (totalBytes > 0) {
                fraction = Math.min(1.0d, (double) loadedBytes / totalBytes);
            }
        } else {
            loadedBytes = downloaded;
            totalBytes = size;
        }
        // The bar runs from 0 to 1000. When the size is 0 or less the bar turns indeterminate and
        // its previous progress value is left unchanged.
        progressBar.setIndeterminate(size <= 0);
        if (size > 0) {
            progressBar.setProgress((int) Math.round(fraction * 1000.0d));
        }
        preloaderView.gameFilesLabel.setText(this.total > 1 ? "ФАЙЛЫ ИГРЫ · ШАГ " + step + " ИЗ " + this.total : "ФАЙЛЫ ИГРЫ");
        preloaderView.percentLabel.setText(size > 0 ? Math.round(fraction * 100.0d) + "%" : "");
        ProgressRingView progressRing = preloaderView.progressRing;
        // A value of -1 marks an unknown percentage. A known percentage is clamped to 0–100 and
        // stops the ring animation.
        int ringPercent = showProgress && size > 0 ? (int) Math.round(fraction * 100.0d) : -1;
        progressRing.count = 0;
        progressRing.label = null;
        progressRing.percent = ringPercent >= 0 ? Math.max(0, Math.min(100, ringPercent)) : -1;
        progressRing.color = progressRing.baseColor;
        if (ringPercent >= 0) {
            progressRing.stopAnimator();
        } else if (progressRing.animator == null) {
            // Without a known percentage the ring keeps spinning
            progressRing.start();
        }
        progressRing.invalidate();
        preloaderView.sizeText.setText(size > 0 ? "Загружено " + PreloaderView.formatBytes(loadedBytes) + " из " + PreloaderView.formatBytes(totalBytes) : "Загружено ".concat(PreloaderView.formatBytes(loadedBytes)));
        long speed = this.speed;
        preloaderView.speedText.setText(speed > 0 ? PreloaderView.formatBytes(speed) + "/с" : "Определяем скорость…");
        TextView etaView = preloaderView.etaText;
        String eta = "Считаем время…";
        // The remaining time uses only the current step's remaining bytes. For example, 30 MB left
        // at 1 MB/s gives "30 с", 3700 s gives "1 ч 1 мин", and anything under one second shows "1
        // с".
        if (speed > 0 && size > downloaded) {
            long seconds = (size - downloaded) / speed;
            eta = "Осталось ≈ ".concat(seconds < 60 ? Math.max(1L, seconds) + " с" : seconds < 3600 ? (seconds / 60) + " мин " + (seconds % 60) + " с" : (seconds / 3600) + " ч " + ((seconds % 3600) / 60) + " мин");
        }
        etaView.setText(eta);
    }
}
