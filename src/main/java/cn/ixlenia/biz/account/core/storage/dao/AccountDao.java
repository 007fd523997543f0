/*
 * Keeps the phone-number ticket-login history as an ordered list, newest first, cached in memory
 * and stored as one JSON array under ticket_history through PrefsStorage. The list is loaded
 * lazily by records() and rewritten in full by store() after every change. Every public path that
 * touches the list holds this object's lock, and CacheDao calls invalidate to force a reload from
 * storage.
 */
package cn.ixlenia.biz.account.core.storage.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.ixlenia.biz.account.core.model.AccountRecord;

/**
 * 手机号帐号(票据登录)历史，最新的在前。
 */
public class AccountDao {
    private static final String KEY = "ticket_history";

    /**
     * null means not loaded yet; records() fills it on first use and invalidate resets it.
     */
    private ArrayList<AccountRecord> records;

    /**
     * Package-private so CacheDao can drop the list; the next read parses the stored JSON again.
     */
    synchronized void invalidate() {
        records = null;
    }

    /**
     * Not synchronized itself; every caller is a synchronized method of this object, which guards
     * the lazy load. Rows that are not JSON objects are skipped rather than failing the whole
     * list.
     */
    private ArrayList<AccountRecord> records() {
        if (records == null) {
            ArrayList<AccountRecord> list = new ArrayList<AccountRecord>();
            JSONArray rows = PrefsStorage.read(KEY);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                AccountRecord record = new AccountRecord();
                record.setAccount(row.optString("account"));
                // isNull is true for both a missing key and JSON null. store() uses putOpt, which
                // leaves out a null token, so a null token comes back as null and not as "".
                record.setToken(row.isNull("token") ? null : row.optString("token"));
                record.setType(row.optInt("type"));
                record.setTime(row.optLong("time"));
                record.setExtraInfo(row.isNull("extraInfo") ? null : row.optString("extraInfo"));
                list.add(record);
            }
            records = list;
        }
        return records;
    }

    /**
     * Serializes the whole cached list, not just the changed row, and returns false on a JSON
     * error or a failed commit. The in-memory list is already changed by then, and a false result
     * does not undo that.
     */
    private boolean store() {
        JSONArray rows = new JSONArray();
        try {
            for (AccountRecord r : records()) {
                JSONObject row = new JSONObject();
                row.put("account", r.getAccount());
                row.putOpt("token", r.getToken());
                row.put("type", r.getType());
                row.put("time", r.getTime());
                row.putOpt("extraInfo", r.getExtraInfo());
                rows.put(row);
            }
        } catch (JSONException e) {
            return false;
        }
        return PrefsStorage.write(KEY, rows);
    }

    public synchronized AccountRecord getRecord(String account) {
        if (account == null) {
            return null;
        }
        for (AccountRecord record : records()) {
            if (account.equals(record.getAccount())) {
                return record;
            }
        }
        return null;
    }

    /** 保存(同一帐号替换旧记录)，放在最前 */
    public synchronized boolean save(AccountRecord record) {
        // A null record, a null account or an empty account is rejected before anything changes,
        // so the list never holds such a row.
        if (record == null || record.getAccount() == null || record.getAccount().length() == 0) {
            return false;
        }
        ArrayList<AccountRecord> list = records();
        // A new record without extraInfo inherits the old one's, and the passed record object
        // itself is changed. For example, saving 138xxx with extraInfo null over a stored row with
        // extraInfo "a" keeps "a".
        AccountRecord old = getRecord(record.getAccount());
        if (old != null) {
            if (record.getExtraInfo() == null) {
                record.setExtraInfo(old.getExtraInfo());
            }
            list.remove(old);
        }
        // Inserting at index 0 after removing the old row keeps one row per account, with the most
        // recent save first; getLatestRecord relies on this order.
        list.add(0, record);
        return store();
    }

    public synchronized String getTicket(String account) {
        AccountRecord record = getRecord(account);
        return record != null ? record.getToken() : null;
    }

    public String getTicketOf(String account) {
        return getTicket(account);
    }

    public String getTokenByPhone(String phone) {
        return getTicket(phone);
    }

    public synchronized ArrayList getAccounts() {
        // Returns a shallow copy, so callers may add to or remove from it without touching the
        // cache, but the AccountRecord objects are shared.
        return new ArrayList<AccountRecord>(records());
    }

    public ArrayList loadAccounts() {
        return getAccounts();
    }

    public ArrayList getTicketAccounts() {
        return getAccounts();
    }

    /** 按帐号删除，返回删除的行数 */
    public synchronized int delete(AccountRecord record) {
        // A match is by account name only, so a record object that was never stored still deletes
        // the stored row with the same account.
        AccountRecord old = record != null ? getRecord(record.getAccount()) : null;
        if (old == null) {
            return 0;
        }
        records().remove(old);
        // The result of the write is ignored, so 1 is returned even when the commit fails.
        store();
        return 1;
    }

    public int deleteAccount(AccountRecord record) {
        return delete(record);
    }

    public synchronized AccountRecord getLatestRecord() {
        ArrayList<AccountRecord> list = records();
        // Index 0 is the most recently saved record because save always inserts at the front.
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized long getLastLoginTime() {
        AccountRecord latest = getLatestRecord();
        // With no history this gives 0L, not an error.
        return latest != null ? latest.getTime() : 0L;
    }
}
