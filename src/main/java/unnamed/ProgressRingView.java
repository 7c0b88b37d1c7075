/*
 * Draws a loading indicator in one of three styles (bars, pulse, or a ring by default) with
 * centered text showing a count, a percentage, a label or the letter M. start resets the display
 * state and runs an endless ValueAnimator whose listener writes angle and invalidates, so onDraw
 * repaints at each new angle. A percent of 0 or more switches the ring to a determinate arc, and
 * the animator is cancelled on detach.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ProgressRingView extends View {
    public ValueAnimator animator;
    /**
     * Current spinner rotation in degrees, 0 to 360, written by SpinnerUpdateListener.
     */
    public float angle;
    public int count;
    public String label;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * -1 means no progress is known; onDraw tests percent >= 0 to choose determinate drawing.
     */
    public int percent = -1;
    public final String style;
    public final int baseColor;
    public int color;

    public ProgressRingView(MobsikLoaderActivity context, String style, int accentColor) {
        super(context);
        this.style = style;
        baseColor = accentColor;
        color = accentColor;
    }

    public final void start() {
        color = baseColor;
        count = 0;
        percent = -1;
        label = null;
        // Cancelling any earlier animator first keeps two animators from writing angle at once.
        stopAnimator();

        ValueAnimator spinner = ValueAnimator.ofFloat(0f, 360f);
        animator = spinner;
        spinner.setDuration(1150L);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.addUpdateListener(new SpinnerUpdateListener(this));
        spinner.start();
    }

    public final void stopAnimator() {
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
            this.animator = null;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The inset is 13% of the width on all four sides, top and bottom included.
        float left = getWidth() * 0.13f;
        float top = left;
        float right = getWidth() - left;
        float bottom = getHeight() - left;
        RectF bounds = this.bounds;
        bounds.set(left, top, right, bottom);
        Paint paint = this.paint;

        if ("bars".equals(style)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            float centerX = getWidth() / 2f;
            float barWidth = getWidth() * 0.065f;
            float barStep = getWidth() * 0.105f;
            for (int i = -2; i <= 2; i++) {
                // The five bars are offset by 52 degrees of phase each, so they rise and fall in
                // sequence; heights range from 22% to 32% of the view height.
                float wave = (float) Math.sin(Math.toRadians(angle + i * 52));
                float height = getHeight() * (0.22f + Math.abs(wave) * 0.10f);
                float barLeft = centerX + i * barStep - barWidth / 2f;
                float barTop = getHeight() / 2f - height / 2f;
                float barRight = barLeft + barWidth;
                float barBottom = barTop + height;
                float radius = barWidth / 2f;
                canvas.drawRoundRect(barLeft, barTop, barRight, barBottom, radius, radius, paint);
            }
        } else if ("pulse".equals(style)) {
            float wave = (float) Math.sin(Math.toRadians(angle));
            // The ring radius breathes between 21.5% and 28.5% of the width, and the faint halo is
            // 1.55 times that.
            float radius = getWidth() * (0.25f + wave * 0.035f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PreloaderView.withAlpha(color, 35));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 1.55f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getWidth() * 0.035f);
            paint.setColor(PreloaderView.withAlpha(color, 180));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() * 0.075f, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(getWidth() * 0.09f);

            paint.setColor(PreloaderView.withAlpha(color, 70));
            canvas.drawArc(bounds, 0f, 360f, false, paint);

            paint.setColor(color);
            // The determinate arc starts at 12 o'clock and sweeps percent × 3.6 degrees, at least
            // 3.6, so 50% gives 180 degrees and 0% still shows a sliver.
            if (percent >= 0)
                canvas.drawArc(bounds, -90f, Math.max(3.6f, percent * 3.6f), false, paint);
            else
                canvas.drawArc(bounds, angle, animator == null ? 360f : 112f, false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Size and content follow one priority: a positive count wins, then a known percent, then
        // label, then M.
        float textSize = getWidth() * (count > 0 ? 0.30f : percent >= 0 ? 0.21f : 0.18f);
        paint.setTextSize(textSize);

        String text = count > 0
                ? Integer.toString(count)
                : percent >= 0
                ? percent + "%"
                : label == null
                ? "M"
                : label;

        // Ascent is negative, so subtracting half of descent plus ascent centers the glyphs
        // vertically.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, baseline, paint);
    }
}
