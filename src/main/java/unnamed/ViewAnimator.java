/*
 * Runs one of three UI updates chosen by kind. Kind 0 puts the preloader into its ready state with
 * a check mark, and kind 1 into a paused, waiting-for-network state with an arrow. Any other kind
 * animates a button back to no rotation and normal scale. The view passed in must match the kind:
 * a PreloaderView for 0 and 1, a Button otherwise.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public final class ViewAnimator implements Runnable {

    public final int kind;
    public final View view;

    public ViewAnimator(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                {
                    PreloaderView preloaderView = (PreloaderView) this.view;
                    // Visibility 8 is View.GONE, so the ready state hides the download details
                    // entirely.
                    preloaderView.downloadPanel.setVisibility(8);
                    TextView textView = preloaderView.statusView;
                    JSONObject config = preloaderView.preloaderConfig;
                    textView.setText(config.optString("readyText", "Всё готово"));
                    preloaderView.tipView.setText(config.optString("readyTip", "Запускаем игру"));
                    ProgressRingView progressRingView = preloaderView.indicator;
                    // The animator is stopped, percent set to -1 and a label given, so the ring
                    // shows only the mark; kind 1 repeats this reset with its own label.
                    progressRingView.stopAnimator();
                    progressRingView.color = progressRingView.baseColor;
                    progressRingView.count = 0;
                    progressRingView.percent = -1;
                    progressRingView.label = "✓";
                    progressRingView.invalidate();
                    preloaderView.clearActionViews();
                    return;
                }
            case 1:
                {
                    PreloaderView preloaderView = (PreloaderView) this.view;
                    preloaderView.statusView.setText("Загрузка приостановлена");
                    preloaderView.tipView.setText("Интернет пропал. Подключитесь к сети — продолжим автоматически с этого же места.");
                    preloaderView.gameFilesLabel.setText("Ожидаем подключение");
                    preloaderView.downloadedSizeView.setText("Уже загруженные данные сохранены");
                    preloaderView.speedView.setText("Нет сети");
                    preloaderView.etaView.setText("Продолжим сами");
                    // Visibility 0 is View.VISIBLE, so the panel stays on screen with the offline
                    // texts. Unlike kind 0, the action views are left as they are.
                    preloaderView.downloadPanel.setVisibility(0);
                    ProgressRingView progressRingView = preloaderView.indicator;
                    progressRingView.stopAnimator();
                    progressRingView.count = 0;
                    progressRingView.percent = -1;
                    progressRingView.color = progressRingView.baseColor;
                    progressRingView.label = "→";
                    progressRingView.invalidate();
                    return;
                }
            // Any kind other than 0 or 1 lands here, so the view must be a Button. The 120 ms
            // animation returns it to rotation 0 and scale 1 from whatever values it had.
            default:
                ((Button) this.view).animate().rotation(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
                return;
        }
    }
}
