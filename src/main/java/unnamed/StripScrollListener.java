/*
 * Holds one RelatedGamesStrip and forwards each scroll change to it; the old and new offsets
 * passed in are not used, since updateArrows takes no arguments.
 */
package unnamed;

import android.view.View;

/** Updates the strip's arrows whenever its cards scroll. */
public final class StripScrollListener implements View.OnScrollChangeListener {
    public final RelatedGamesStrip strip;

    public StripScrollListener(RelatedGamesStrip strip) {
        this.strip = strip;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        strip.updateArrows();
    }
}
