/*
 * Wraps the related-games list in an unmodifiable view. EMPTY is the shared instance returned
 * whenever nothing usable was found.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class RelatedResult {
    public static final RelatedResult EMPTY = new RelatedResult(Collections.emptyList());
    public final List<RelatedItem> items;

    public RelatedResult(List<RelatedItem> items) {
        this.items = Collections.unmodifiableList(items);
    }
}
