package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

/** One card of the related games strip: icon and title in a row. */
public final class RelatedCard extends LinearLayout {
    public RelatedCard(Context context) {
        super(context);
    }
}
