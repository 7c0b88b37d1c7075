/*
 * Builds a hidden, vertically oriented strip meant to hold related game cards in a horizontally
 * scrolling row with previous and next arrow buttons. Width changes post RenderRunnable kind 0,
 * and layoutItems sizes the cards to fit one to three per visible width, then posts RenderRunnable
 * kind 1 on the scroller. Pending RelatedFetcher work is tracked so that detaching from the window
 * cancels it and marks the strip closed.
 */
package unnamed;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/* Horizontal strip of related game cards with scroll arrow buttons. */
public final class RelatedGamesStrip extends LinearLayout {
    public HorizontalScrollView scroller;
    public LinearLayout cardRow;
    public Button prevButton;
    public Button nextButton;
    /**
     * Fetchers still running for this strip; cancelTasks stops and removes all of them.
     */
    public final ArrayList<RelatedFetcher> pendingTasks = new ArrayList<>();
    /**
     * Set by cancelTasks; no shown code resets it.
     */
    public boolean closed;
    public boolean laidOut;
    public final String title;
    public final String subtitle;
    public final int surfaceColor;
    public final int textColor;
    public final int disabledColor;
    public final int strokeColor;

    /**
     * Starts GONE and tagged "mobsik-related"; the scroller, card row and buttons are not created
     * here and stay null until assigned.
     */
    public RelatedGamesStrip(MobsikLoaderActivity activity, String title, String subtitle, int surfaceColor, int textColor, int disabledColor, int strokeColor) {
        super(activity);
        this.title = title;
        this.subtitle = subtitle;
        this.surfaceColor = surfaceColor;
        this.textColor = textColor;
        this.disabledColor = disabledColor;
        this.strokeColor = strokeColor;
        setOrientation(VERTICAL);
        setVisibility(View.GONE);
        setTag("mobsik-related");
    }
    public final void cancelTasks() {
        closed = true;
        for (int i = 0; i < pendingTasks.size(); i++) {
            RelatedFetcher fetcher = pendingTasks.get(i);
            // Each fetcher is flagged, cancelled, has any open connection disconnected and its
            // task cancelled with true; the list is cleared after the loop.
            fetcher.cancelled = true;
            fetcher.cancel();
            HttpURLConnection connection = fetcher.connection;
            if (connection != null) connection.disconnect();
            if (fetcher.task != null) fetcher.task.cancel(true);
        }
        pendingTasks.clear();
    }
    /**
     * Detaching cancels outstanding fetches before the superclass handles the detach.
     */
    @Override
    public final void onDetachedFromWindow() { cancelTasks(); super.onDetachedFromWindow(); }
    @Override
    public final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // Only width changes trigger a re-render, since card widths depend on width alone.
        if (newWidth != oldWidth) post(new RenderRunnable(this, 0));
    }
    public static void layoutItems(RelatedGamesStrip strip) {
        // Does nothing until the card row exists and the strip has a nonzero measured width.
        if (strip.cardRow == null || strip.getWidth() == 0) return;
        // For width, fontScale is floored at 1; at density 2 and scale 1, minWidth is dp(190) =
        // 380 px, so 1200 px gives 3 columns and cardWidth (1200 - 16*2)/3 = 389 px, while 600 px
        // gives 1 column.
        float fontScale = Math.max(1f, strip.getResources().getConfiguration().fontScale);
        int minWidth = strip.dp(Math.round(190 * fontScale));
        int columns = Math.max(1, Math.min(3, strip.getWidth() / minWidth));
        int cardWidth = (strip.getWidth() - strip.dp(8) * (columns - 1)) / columns;
        for (int i = 0; i < strip.cardRow.getChildCount(); i++) {
            View view = strip.cardRow.getChildAt(i);
            // Assumes each card carries LinearLayout.LayoutParams; any other params type throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = cardWidth;
            // Height uses the raw fontScale: at scale 1 the formula gives ceil(69.4) = 70 dp,
            // below the 76 dp base (70 on screens under 400 dp tall), while at 1.3 it gives 85 dp
            // and wins.
            int baseHeight = strip.getResources().getConfiguration().screenHeightDp < 400 ? 70 : 76;
            params.height = Math.max(strip.dp(baseHeight), strip.dp((int) Math.ceil(strip.getResources().getConfiguration().fontScale * 49.399998f + 20.0f)));
            view.setLayoutParams(params);
        }
        strip.scroller.post(new RenderRunnable(strip, 1));
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.625 is 31.5, which rounds to
     * 32.
     */
    public final int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Requires the scroller and both buttons to be set; each arrow is enabled only if the scroller
     * can still move that way, and its text colour follows that state.
     */
    public final void updateArrows() {
        prevButton.setEnabled(scroller.canScrollHorizontally(-1));
        nextButton.setEnabled(scroller.canScrollHorizontally(1));
        prevButton.setTextColor(prevButton.isEnabled() ? textColor : disabledColor);
        nextButton.setTextColor(nextButton.isEnabled() ? textColor : disabledColor);
    }

    public final TextView createText(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public final Button createButton(String text, String description) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        // Padding and both minimum widths are cleared so the button's size comes from its layout
        // params and text.
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(buttonBackground());
        button.setContentDescription(description);
        return button;
    }

    public final StateListDrawable buttonBackground() {
        // StateListDrawable uses the first matching entry, so pressed beats focused and hovered,
        // and the empty state set placed last is the default; the stroke is 3 dp when pressed or
        // focused, 2 dp on hover, and 1 dp in disabledColor otherwise.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, createRoundedBackground(surfaceColor, strokeColor, 3));
        background.addState(new int[]{android.R.attr.state_focused}, createRoundedBackground(surfaceColor, strokeColor, 3));
        background.addState(new int[]{android.R.attr.state_hovered}, createRoundedBackground(surfaceColor, strokeColor, 2));
        background.addState(new int[0], createRoundedBackground(surfaceColor, disabledColor, 1));
        return background;
    }

    public final GradientDrawable createRoundedBackground(int fill, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(strokeWidth), stroke);
        return drawable;
    }

}
