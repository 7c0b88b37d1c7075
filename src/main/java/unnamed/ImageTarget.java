package unnamed;

import android.widget.ImageView;

/** Where a loaded card icon goes: the strip that owns the card and the card's image view. */
public final class ImageTarget {
    public final RelatedGamesStrip strip;
    public final ImageView thumb;

    public ImageTarget(RelatedGamesStrip strip, ImageView thumb) {
        this.strip = strip;
        this.thumb = thumb;
    }
}
