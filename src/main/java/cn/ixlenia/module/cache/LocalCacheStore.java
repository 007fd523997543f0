/*
 * String key-value store built from three maps kept together by key: memory (an LRU) for values,
 * expiry for deadlines in milliseconds, and persisted for whether flush writes the entry. put
 * updates all three, and get removes an entry whose deadline has passed. flush writes the
 * persisted entries still in memory as one JSON object, and load reads it back. The int and
 * boolean overloads store the values as text and go through the synchronized string methods.
 */
package cn.ixlenia.module.cache;

import android.support.v4.util.LruCache;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.StringSizeCache;
import cn.ixlenia.module.log.Logger;

/**
 * Key-value cache kept in memory up to a byte capacity; entries put with persist=true are written
 * to a private file by flush() and read back by load(). An entry with a max age expires after it.
 */
public class LocalCacheStore {
    private static final String FILE_NAME = "local_cache.json";

    private final LruCache<String, String> memory;
    private final Map<String, Long> expiry = new HashMap<String, Long>();
    private final Map<String, Boolean> persisted = new HashMap<String, Boolean>();

    public LocalCacheStore(int capacity) {
        // StringSizeCache decides how an entry counts against capacity. An entry the LRU evicts
        // leaves memory but keeps its expiry and persisted marks, so flush skips it.
        memory = new StringSizeCache(capacity);
    }

    private File file() {
        return new File(NineGameClientApplication.getInstance().getFilesDir(), FILE_NAME);
    }

    public synchronized void load() {
        File f = file();
        if (!f.exists()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(f);
            // The whole file is read into one buffer. The loop keeps reading because one read may
            // return fewer bytes, and it stops early if the stream ends, decoding only the bytes
            // read.
            byte[] data = new byte[(int) f.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            // The file holds an object of entry objects, each with v for the value and e for the
            // deadline; for example, {"k":{"v":"1","e":5000}}.
            JSONObject json = new JSONObject(new String(data, 0, read, "utf-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                memory.put(key, entry.getString("v"));
                persisted.put(key, true);
                // An entry without e, or with 0, loads with no deadline. One whose deadline has
                // passed is still loaded and is dropped at its first get. A malformed entry throws
                // and ends the loop, so entries before it stay loaded and the rest are not.
                if (entry.optLong("e") > 0) {
                    expiry.put(key, entry.getLong("e"));
                }
            }
        } catch (Exception e) {
            Logger.printError(e);
        }
    }

    public synchronized void put(String key, String value, int maxAgeSec, boolean persist) {
        memory.put(key, value);
        // The age becomes an absolute deadline: 60 seconds put at time t expire at t + 60000 ms.
        // Multiplying by 1000L keeps the product a long. 0 or less clears an earlier deadline.
        if (maxAgeSec > 0) {
            expiry.put(key, System.currentTimeMillis() + maxAgeSec * 1000L);
        } else {
            expiry.remove(key);
        }
        // Replaced on every put, so a later put(key, value) stops flush from writing that key.
        persisted.put(key, persist);
    }

    public void put(String key, String value) {
        put(key, value, 0, false);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value), 0, false);
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value), 0, false);
    }

    public synchronized String get(String key, String defaultValue) {
        Long until = expiry.get(key);
        // Expiry is checked only here. An expired entry is removed from all three maps, so the
        // default is returned and flush no longer writes it.
        if (until != null && until < System.currentTimeMillis()) {
            memory.remove(key);
            expiry.remove(key);
            persisted.remove(key);
        }
        String value = memory.get(key);
        return value == null ? defaultValue : value;
    }

    public int get(String key, int defaultValue) {
        String value = get(key, null);
        try {
            // Text that is not an int, such as true or abc, gives the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean get(String key, boolean defaultValue) {
        String value = get(key, null);
        // Any text other than true (in any case) reads as false, not as the default. Only a
        // missing key gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Writes the persisted entries that are still in memory to the cache file. */
    public synchronized boolean flush() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> e : memory.snapshot().entrySet()) {
                // A key with no persisted mark counts as not persisted.
                if (Boolean.TRUE.equals(persisted.get(e.getKey()))) {
                    JSONObject entry = new JSONObject().put("v", e.getValue());
                    Long until = expiry.get(e.getKey());
                    if (until != null) {
                        entry.put("e", until);
                    }
                    json.put(e.getKey(), entry);
                }
            }
            // The file is overwritten as a whole, so entries that left memory since the last flush
            // drop out of it. An expired entry not yet read is still in memory and is written with
            // its old deadline.
            FileOutputStream out = new FileOutputStream(file());
            out.write(json.toString().getBytes("utf-8"));
            out.close();
            return true;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        }
    }
}
