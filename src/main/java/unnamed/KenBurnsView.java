/*
 * Draws one bitmap scaled to cover the view and, depending on the motion string, slowly zooms or
 * drifts it over time measured from startTime. Each frame computes a fresh destination rectangle
 * in onDraw and requests the next frame only while running is true, which onDetachedFromWindow
 * clears.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class KenBurnsView extends View {
    public boolean running;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();
    public final Bitmap bitmap;
    public final String motion;
    public long startTime = SystemClock.uptimeMillis();

    public KenBurnsView(Context context, Bitmap bitmap, String motion) {
        super(context);
        this.bitmap = bitmap;
        this.motion = motion;
        // Alpha 148 of 255 draws the image at about 58% opacity.
        paint.setAlpha(148);
    }

    @Override
    public final void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = this.bitmap;
        if (bitmap == null || bitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0)
            return;

        // The larger ratio makes the bitmap cover the whole view and crop the overflow: a
        // 1000x1000 bitmap in a 1080x1920 view gets max(1.08, 1.92) = 1.92.
        float baseScale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        double elapsed = Math.max(0L, SystemClock.uptimeMillis() - startTime);
        // The sine repeats about every 10.7 seconds (2π × 1.7 s); slowZoom then swings zoom
        // between 1.04 and 1.11.
        float phase = (float) Math.sin(elapsed / 1700.0);

        float zoom = 1f;
        float translateX = 0f;
        float translateY = 0f;

        if ("slowZoom".equals(motion)) {
            zoom = phase * 0.035f + 1.075f;
        } else if ("drift".equals(motion)) {
            translateX = phase * getWidth() * 0.018f;
            translateY = (float) Math.cos(elapsed / 2300.0) * getHeight() * 0.01f;
            // Zooming to 1.08 adds at least 4% per side, more than the 1.8% and 1% shifts, so
            // drifting never exposes the view's edges.
            zoom = 1.08f;
        }

        float targetWidth = bitmap.getWidth() * baseScale * zoom;
        float targetHeight = bitmap.getHeight() * baseScale * zoom;
        float left = ((getWidth() - targetWidth) / 2f) + translateX;
        float top = ((getHeight() - targetHeight) / 2f) + translateY;

        RectF bounds = this.bounds;
        bounds.set(left, top, ((getWidth() + targetWidth) / 2f) + translateX, ((getHeight() + targetHeight) / 2f) + translateY);
        canvas.drawBitmap(bitmap, null, bounds, paint);

        // Any other motion value draws a single static frame.
        if (running && ("slowZoom".equals(motion) || "drift".equals(motion)))
            postInvalidateOnAnimation();
    }
}
