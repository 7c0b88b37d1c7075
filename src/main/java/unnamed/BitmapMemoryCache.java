/*
 * Memory LRU cache of bitmaps keyed by string; its limit counts bitmap bytes, so maxBytes caps
 * total pixel memory rather than entry count.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapMemoryCache extends LruCache<String, Bitmap> {
    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public BitmapMemoryCache(int maxBytes) {
        super(maxBytes);
    }
}
