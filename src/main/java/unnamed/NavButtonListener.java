package unnamed;

import android.view.View;

/** An arrow of the strip: direction 0 scrolls one card back, any other direction one card on. */
public final class NavButtonListener implements View.OnClickListener {
    public final RelatedGamesStrip strip;
    public final int direction;

    public NavButtonListener(RelatedGamesStrip strip, int direction) {
        this.strip = strip;
        this.direction = direction;
    }

    @Override
    public final void onClick(View view) {
        if (strip.cardRow == null || strip.cardRow.getChildCount() == 0) return;
        // One step is a card's width plus the 8 dp gap between cards.
        int step = strip.cardRow.getChildAt(0).getWidth() + strip.dp(8);
        strip.scroller.smoothScrollBy(direction == 0 ? -step : step, 0);
    }
}
