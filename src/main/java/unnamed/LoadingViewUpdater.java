package unnamed;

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
        int kind = this.kind;
        PreloaderView screen2 = this.screen;
        if (kind != 0) {
            screen2.statusText.setText("Загрузка приостановлена");
            screen2.tipText.setText("Интернет пропал. Подключитесь к сети — продолжим автоматически с этого же места.");
            screen2.gameFilesLabel.setText("Ожидаем подключение");
            screen2.sizeText.setText("Уже загруженные данные сохранены");
            screen2.speedText.setText("Нет сети");
            screen2.etaText.setText("Продолжим сами");
            // 0 is VISIBLE and 8 is GONE. The panel stays visible only when showProgress is set.
            screen2.downloadPanel.setVisibility(screen2.showProgress ? 0 : 8);
            ProgressRingView ring = screen2.progressRing;
            ring.stopAnimator();
            ring.count = 0;
            ring.percent = -1;
            // Resets the arc to the base color, the same as the ready state.
            ring.color = ring.baseColor;
            ring.label = "→";
            ring.invalidate();
            return;
        }
        // The ready state hides the panel whatever showProgress says.
        screen2.downloadPanel.setVisibility(8);
        // optString falls back to the given default when the key is missing.
        screen2.statusText.setText(screen2.preloaderConfig.optString("readyText", "Всё готово"));
        screen2.tipText.setText(screen2.preloaderConfig.optString("readyTip", "Запускаем игру"));
        ProgressRingView ring2 = screen2.progressRing;
        ring2.stopAnimator();
        int s = ring2.baseColor;
        ring2.color = s;
        ring2.count = 0;
        ring2.percent = -1;
        ring2.label = "✓";
        ring2.invalidate();
        // Only the ready state removes action views. The waiting state leaves existing buttons on
        // screen.
        screen2.clearActionViews();
    }
}
