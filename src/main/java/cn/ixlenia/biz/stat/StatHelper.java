/*
 * Turns field lists into backtick-joined stat lines and queues them with EventStatReporter; the
 * report variants all do the same thing. Stat info is a JSON object stored under "stat" in page
 * data; buildStatInfo creates it and buildLine reads it back to fill missing fields.
 * appendStatParams carries similar context into URLs as query parameters.
 */
package cn.ixlenia.biz.stat;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.model.pojo.AdStatData;

/**
 * Builds stat lines from fields (joined by backticks, null sent empty) and hands them to
 * EventStatReporter. Stat info ({action, from, rid, index}) travels with page data under "stat";
 * when a source object carries it, fields 2 to 4 left null are taken from it.
 */
public final class StatHelper {

    /**
     * A field's index selects the key it is filled from; index 0 is never filled, so the first
     * field is always used as given.
     */
    private static final String[] INFO_KEYS = {"action", "from", "rid", "index"};

    private StatHelper() {
    }

    public static void report(JSONObject source, String... fields) {
        EventStatReporter.getInstance().count(buildLine(source, fields));
    }

    public static void stat(JSONObject source, String... fields) {
        report(source, fields);
    }

    public static void reportWithPosition(JSONObject source, String... fields) {
        report(source, fields);
    }

    public static void reportClick(JSONObject source, String... fields) {
        report(source, fields);
    }

    static String buildLine(JSONObject source, String... fields) {
        JSONObject info = source == null ? null : source.optJSONObject("stat");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            String value = fields[i];
            // For example, fields ("click", null, "r1") with stat {from: "home"} give
            // click`home`r1; a null past the fourth field stays empty.
            if (value == null && info != null && i > 0 && i < INFO_KEYS.length) {
                value = info.optString(INFO_KEYS[i], null);
            }
            if (i > 0) {
                sb.append('`');
            }
            sb.append(value == null ? "" : value);
        }
        return sb.toString();
    }

    public static JSONObject buildStatInfo(String action, String from, String rid, String index) {
        JSONObject info = new JSONObject();
        // The keys are fixed strings and the values are strings, so put has nothing to reject
        // here; a null argument leaves its key out of the object.
        try {
            info.put(INFO_KEYS[0], action);
            info.put(INFO_KEYS[1], from);
            info.put(INFO_KEYS[2], rid);
            info.put(INFO_KEYS[3], index);
        } catch (JSONException ignored) {
        }
        return info;
    }

    public static Object createInfo(String action, String from, String rid, String index) {
        return buildStatInfo(action, from, rid, index);
    }

    /** The stat info a page's data carried, or null. */
    public static Object createInfoFromResponse(JSONObject response) {
        return response == null ? null : response.optJSONObject("stat");
    }

    public static void appendStatInfo(JSONObject target, JSONObject statInfo) throws JSONException {
        if (statInfo != null) {
            target.put("stat", statInfo);
        }
    }

    /** Adds from/position (and the ad's ids) to a url opened from an ad, so the page can report them. */
    public static String appendStatParams(String url, String from, String position, AdStatData adStat) {
        if (url == null) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon().appendQueryParameter("from", from)
                .appendQueryParameter("position", position);
        if (adStat != null) {
            // Ad ids are added only when ad data is given. Parameters are appended, not replaced,
            // so a from or position already in the url stays as well.
            builder.appendQueryParameter("adpId", adStat.adpId).appendQueryParameter("adId", adStat.adId);
        }
        return builder.build().toString();
    }
}
