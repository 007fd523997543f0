/*
 * Stores each history table as one JSON array string in its own private SharedPreferences file,
 * separate from LoginPrefs. read never returns null, and write reports whether the synchronous
 * commit succeeded. AccountState.appContext must be set before either is called.
 */
package cn.ixlenia.biz.account.core.storage.dao;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import cn.ixlenia.biz.account.session.AccountState;

/** 帐号历史的持久化：每张表是 SharedPreferences 里的一个 JSON 数组 */
final class PrefsStorage {
    private static final String FILE = "account_store";

    private static SharedPreferences prefs() {
        return AccountState.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static JSONArray read(String key) {
        // A missing key and unparsable text both end in a new empty array, so callers treat them
        // as an empty table.
        String raw = prefs().getString(key, null);
        if (raw != null) {
            try {
                return new JSONArray(raw);
            } catch (JSONException e) {
                // 损坏的数据按空表处理
            }
        }
        return new JSONArray();
    }

    static boolean write(String key, JSONArray rows) {
        // Writes the whole table each time; commit blocks until the write is done and returns its
        // success.
        return prefs().edit().putString(key, rows.toString()).commit();
    }
}
