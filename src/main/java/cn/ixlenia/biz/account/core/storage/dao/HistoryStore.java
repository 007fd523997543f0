/*
 * Keeps the ucid login history as an ordered list, newest first, cached in memory and stored as
 * one JSON array under ucid_history through PrefsStorage. load parses the whole array, records()
 * calls it lazily, and save rewrites the whole array after moving the saved account to the front.
 * All access holds this object's lock, and CacheDao's invalidate forces the next read to call load
 * again.
 */
package cn.ixlenia.biz.account.core.storage.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.ixlenia.biz.account.core.model.LoginRecord;

/**
 * ucid 登录历史(最新的在前)。保存时密码为 "noPwd" 表示沿用已保存的密码。
 */
public class HistoryStore {
    private static final String KEY = "ucid_history";

    private ArrayList<LoginRecord> records;

    /**
     * Always replaces the cache with a fresh parse, even if one is already loaded. A missing
     * remember reads as false and a missing time as 0.
     */
    public synchronized void load() {
        ArrayList<LoginRecord> list = new ArrayList<LoginRecord>();
        JSONArray rows = PrefsStorage.read(KEY);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            LoginRecord record = new LoginRecord();
            record.setAccount(row.optString("account"));
            record.setPassword(row.isNull("password") ? null : row.optString("password"));
            record.setRemember(row.optBoolean("remember"));
            record.setTime(row.optLong("time"));
            list.add(record);
        }
        records = list;
    }

    synchronized void invalidate() {
        records = null;
    }

    /**
     * Only called from synchronized methods, which makes the null check and load act as one step.
     */
    private ArrayList<LoginRecord> records() {
        if (records == null) {
            load();
        }
        return records;
    }

    public synchronized LoginRecord getRecord(String account) {
        if (account == null) {
            return null;
        }
        for (LoginRecord record : records()) {
            if (account.equals(record.getAccount())) {
                return record;
            }
        }
        return null;
    }

    public synchronized boolean save(LoginRecord record) {
        if (record == null || record.getAccount() == null || record.getAccount().length() == 0) {
            return false;
        }
        LoginRecord old = getRecord(record.getAccount());
        // A record that carries LoginRecord.NO_PASSWORD takes the stored password of the same
        // account. For a new account there is none, so it becomes null and no password key is
        // written.
        if (LoginRecord.NO_PASSWORD.equals(record.getPassword())) {
            record.setPassword(old != null ? old.getPassword() : null);
        }
        ArrayList<LoginRecord> list = records();
        // When old is null this removes nothing, because the list holds no null entries.
        list.remove(old);
        list.add(0, record);
        JSONArray rows = new JSONArray();
        try {
            for (LoginRecord r : list) {
                JSONObject row = new JSONObject();
                row.put("account", r.getAccount());
                // The password key is left out when null, which load reads back as null through
                // isNull.
                if (r.getPassword() != null) {
                    row.put("password", r.getPassword());
                }
                row.put("remember", r.isRemember());
                row.put("time", r.getTime());
                rows.put(row);
            }
        } catch (JSONException e) {
            return false;
        }
        // As with AccountDao, the cached list is changed before this write, so a false return
        // still leaves the new order in memory.
        return PrefsStorage.write(KEY, rows);
    }

    public synchronized LoginRecord getLatestRecord() {
        ArrayList<LoginRecord> list = records();
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized long getLastLoginTime() {
        LoginRecord latest = getLatestRecord();
        return latest != null ? latest.getTime() : 0L;
    }
}
