/*
 * Updates a PreloaderView for one of two states chosen by kind: its status texts, its download
 * panel and its progress ring. It writes Android views directly, so it must run on the UI thread.
 */
package unnamed;

import android.view.View;

/**
 * Switches the preloader screen to the "ready" state (kind 0) or to the "waiting for network" state.
 */
public final class LoadingViewUpdater implements Runnable {
    public final int kind;

    public final PreloaderView screen;

    public LoadingViewUpdater(PreloaderView screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        // Any non-zero kind selects the offline branch, not only 1.
        if (kind != 0) {
            screen.statusText.setText("Загрузка приостановлена");
            screen.tipText.setText("Интернет пропал. Подключитесь к сети — продолжим автоматически с этого же места.");
            screen.gameFilesLabel.setText("Ожидаем подключение");
            screen.sizeText.setText("Уже загруженные данные сохранены");
            screen.speedText.setText("Нет сети");
            screen.etaText.setText("Продолжим сами");
            // The panel stays visible only when showProgress is set.
            screen.downloadPanel.setVisibility(screen.showProgress ? View.VISIBLE : View.GONE);
            // Both branches reset the ring the same way: animator stopped, count 0, percent -1,
            // base color. Only the label differs, and invalidate() makes the ring redraw with
            // these fields.
            ProgressRingView ring = screen.progressRing;
            ring.stopAnimator();
            ring.count = 0;
            ring.percent = -1;
            ring.color = ring.baseColor;
            ring.label = "→";
            ring.invalidate();
            return;
        }
        screen.downloadPanel.setVisibility(View.GONE);
        // optString falls back to the built-in text when preloaderConfig lacks the key.
        screen.statusText.setText(screen.preloaderConfig.optString("readyText", "Всё готово"));
        screen.tipText.setText(screen.preloaderConfig.optString("readyTip", "Запускаем игру"));
        ProgressRingView ring = screen.progressRing;
        ring.stopAnimator();
        ring.color = ring.baseColor;
        ring.count = 0;
        ring.percent = -1;
        ring.label = "✓";
        ring.invalidate();
        // Action views are cleared only on the ready path; the offline path leaves any existing
        // ones in place.
        screen.clearActionViews();
    }
}
