/*
 * Bridges the spinner animator to its ProgressRingView by copying each animated angle into the
 * view and invalidating it so onDraw repaints.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class SpinnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ProgressRingView view;

    public SpinnerUpdateListener(ProgressRingView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.angle = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
