/*
 * Wraps an LruCache that sizes each entry by its bitmap's bytes and ignores null keys and null
 * values. The context argument is not used.
 */
package cn.ixlenia.module.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's in-memory image cache: decoded icons and pictures keyed by a string (a game icon key,
 * a resource id, an image url), bounded to an eighth of the process's memory.
 */
public class DrawableCache {

    private final LruCache<String, BitmapDrawable> cache;

    public DrawableCache(Context context) {
        // Capacity is in kilobytes. For example, a 256 MiB heap limit gives 268435456 / 1024 / 8 =
        // 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // A drawable with no bitmap counts as 1 KB, and bitmaps under 1 KB round up to 1.
                // This way every entry uses some of the budget. A 100x100 bitmap of 40000 bytes
                // counts as 39.
                if (value.getBitmap() == null) {
                    return 1;
                }
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public BitmapDrawable get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            cache.put(key, drawable);
        }
    }

    public void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }
}
