/*
 * Reads and merges JSON objects stored as strings in the application's preferences; saveMap loads
 * the current object, overlays the map and writes the result back with a synchronous commit.
 */
package cn.ixlenia.biz.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;

/** JSON-object values kept as strings in the app's preferences. */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    /** The JSON object stored under key, or an empty one. */
    public static JSONObject loadJson(String key) {
        String value = NineGameClientApplication.getInstance().getPreferences().getString(key, null);
        if (value != null) {
            try {
                // A value that does not parse as JSON is treated like a missing one.
                return new JSONObject(value);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    /** Merges the map's entries into the JSON object stored under key. */
    public static void saveMap(Map map, String key) {
        JSONObject json = loadJson(key);
        try {
            for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys become strings through String.valueOf, and existing keys not in the map are
                // kept; a put that fails ends the loop, but earlier entries are still saved.
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException ignored) {
        }
        NineGameClientApplication.getInstance().getPreferences().edit().putString(key, json.toString()).commit();
    }
}
