/*
 * Reads values from a JSONObject and returns the caller's default when the object is null or the
 * value is absent, so callers need no null checks.
 */
package cn.ixlenia.biz.account.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** 容忍 null 对象和缺失字段的 JSON 取值 */
public class JsonUtils {

    public static String getString(JSONObject json, String key, String def) {
        // isNull covers both a missing key and JSON null, so neither gives the text "null". A
        // non-string value such as the number 5 comes back as "5".
        if (json == null || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        // A missing key or a value that is not a number gives def.
        return json == null ? def : json.optInt(key, def);
    }

    public static JSONArray getArray(JSONObject json, String key, JSONArray def) {
        if (json == null) {
            return def;
        }
        JSONArray array = json.optJSONArray(key);
        // A key that holds something other than an array also gives def.
        return array != null ? array : def;
    }
}
