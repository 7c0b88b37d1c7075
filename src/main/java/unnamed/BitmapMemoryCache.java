package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Entries are sized by bitmap byte count, so the capacity is in bytes.
 */
public final class BitmapMemoryCache extends LruCache {
    @Override
    public final int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getByteCount();
    }

    public BitmapMemoryCache(int i) {
        super(i);
    }
}
