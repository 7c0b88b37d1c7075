/*
 * Draws thin accent-colored line decorations chosen by the design's theme: diagonal stripes, two
 * circles, nothing, or two zigzag polylines by default. The accent color and theme are read once
 * from the design JSON in the constructor, and onDraw reuses one Paint and Path across frames.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ThemeDecorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final int accentColor;
    public final String theme;

    public ThemeDecorView(MobsikLoaderActivity owner, JSONObject design) {
        super(owner);
        int resolvedAccent;
        try {
            resolvedAccent = Color.parseColor(design.optString("accentHex", "#4DFF18"));
        } catch (Throwable ignored) {
            resolvedAccent = 0xFF4DFF18;
        }
        accentColor = resolvedAccent;
        theme = design.optString("theme", "standard");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        // All themes stroke 3-pixel lines in the accent color adjusted by withAlpha with 85.
        paint.setColor(PreloaderView.withAlpha(accentColor, 85));

        Path trackPath = path;
        trackPath.reset();
        if ("racing".equals(theme)) {
            // Lines run from 300 pixels left of the view to 300 past its right edge, 180 apart,
            // each rising 310 pixels to the right, so the stripes reach both corners.
            for (int x = -300; x < width + 300; x += 180) {
                canvas.drawLine(x, height, x + 310, 0f, paint);
            }
        } else if ("fantasy".equals(theme)) {
            canvas.drawCircle(width * 0.18f, height * 0.32f, height * 0.22f, paint);
            canvas.drawCircle(width * 0.82f, height * 0.62f, height * 0.17f, paint);
        } else if ("minimal".equals(theme)) {
            return;
        } else {
            // Two zigzags, one near the top and one near the bottom, start and end past the side
            // edges so no line end is visible; the path is reset between them.
            trackPath.moveTo(-40f, height * 0.30f);
            trackPath.lineTo(width * 0.22f, height * 0.08f);
            trackPath.lineTo(width * 0.46f, height * 0.40f);
            trackPath.lineTo(width * 0.70f, height * 0.12f);
            trackPath.lineTo(width + 50f, height * 0.31f);
            canvas.drawPath(trackPath, paint);
            trackPath.reset();
            trackPath.moveTo(-30f, height * 0.74f);
            trackPath.lineTo(width * 0.20f, height * 0.94f);
            trackPath.lineTo(width * 0.48f, height * 0.70f);
            trackPath.lineTo(width * 0.73f, height * 0.93f);
            trackPath.lineTo(width + 40f, height * 0.72f);
            canvas.drawPath(trackPath, paint);
        }
    }
}
