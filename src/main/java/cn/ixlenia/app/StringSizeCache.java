/*
 * LRU cache of strings in which each entry costs two units per character of its value, and key
 * length is ignored; a 10-character value costs 20 against maxSize.
 */
package cn.ixlenia.app;

import android.support.v4.util.LruCache;

public final class StringSizeCache extends LruCache<String, String> {

    public StringSizeCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, String value) {
        return measure(key, value);
    }

    protected int measure(String key, String value) {
        return value.length() * 2;
    }

}
