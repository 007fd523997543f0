/*
 * Persists download records in download_record and reads them back by column name through
 * readRecord. Single lookups go through queryOne, which takes the newest matching row (_id DESC,
 * limit 1), so the most recently inserted row wins when several fit. Progress updates build their
 * values in stateValues; the WithReason variants then set result_code to the caller's reason.
 * update skips the database when nothing is left to write.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Download records (table download_record). The APK of a game (type 0) is keyed by game id and
 * package name; a data package (type 1) by its record id. Status codes are those of
 * DownloadRecord. In the update methods a byte count or a state of -1 leaves the stored value as
 * it is.
 */
public class GameDao extends BaseDao {

    private static final String TABLE = "download_record";
    /**
     * Shared by the APK lookup and the APK updates. The type=0 condition keeps data-package rows
     * of the same game and package from matching.
     */
    private static final String APK = "game_id=? AND pkg_name=? AND type=0";

    GameDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    /** Stores a new record and returns its id (also set on the record), or -1. */
    public long insert(DownloadRecord record) {
        // Stays -1 when the insert fails or throws, which is also what SQLiteDatabase.insert
        // returns on failure.
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("game_id", record.gameId);
            values.put("pkg_name", record.pkgName);
            values.put("game_name", record.gameName);
            values.put("type", record.type);
            values.put("version_code", record.versionCode);
            values.put("version_name", record.versionName);
            values.put("download_url", record.downloadUrl);
            values.put("icon_url", record.iconUrl);
            values.put("checksum", record.checksum);
            values.put("channel_id", record.channelId);
            values.put("extra_info", record.extraInfo);
            values.put("file_path", record.filePath);
            values.put("file_length", record.fileLength);
            values.put("downloaded_bytes", record.downloadedBytes);
            values.put("status", record.status);
            values.put("result_code", record.resultCode);
            values.put("priority", record.priority);
            values.put("silent_install", record.silentInstall ? 1 : 0);
            id = getWritableDatabase().insert(TABLE, null, values);
            if (id != -1) {
                // The row id is narrowed to int on the record, while the long value is returned
                // unchanged.
                record.id = (int) id;
            }
        } catch (Exception e) {
            Logger.printError(e);
        }
        return id;
    }

    /** Every record, oldest first. */
    public List<DownloadRecord> getAll() {
        return query(null, null, "_id ASC", null);
    }

    /** Deletes the APK record and the data-package records of a game. */
    public int delete(int gameId, String pkgName) {
        try {
            // The selection has no type condition, so it removes the APK row and every
            // data-package row of the game. The number of rows removed is returned.
            return getWritableDatabase().delete(TABLE, "game_id=? AND pkg_name=?",
                    new String[]{String.valueOf(gameId), pkgName});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    /** The APK record of a game, or null. */
    public DownloadRecord getDownloadRecord(int gameId, String pkgName) {
        return queryOne(APK, new String[]{String.valueOf(gameId), pkgName});
    }

    /** The latest data-package record of a game, or null. */
    public DownloadRecord getDataPackageRecord(int gameId, String pkgName) {
        return queryOne("game_id=? AND pkg_name=? AND type=1",
                new String[]{String.valueOf(gameId), pkgName});
    }

    /**
     * The APK record that produced an installed package: same package, version code and file
     * size. Null when none matches.
     */
    public DownloadRecord findRecord(String pkgName, int versionCode, long apkSize) {
        // All three values are passed as text. version_code and file_length have INTEGER affinity,
        // so SQLite compares them as numbers and "12" matches 12. A row whose stored file_length
        // differs from the installed APK's size does not match.
        return queryOne("pkg_name=? AND version_code=? AND file_length=? AND type=0",
                new String[]{pkgName, String.valueOf(versionCode), String.valueOf(apkSize)});
    }

    public boolean contains(int gameId) {
        // Counts rows of either type, so a game that has only a data-package record also returns
        // true.
        return countRows(TABLE, "game_id=?", new String[]{String.valueOf(gameId)}) > 0;
    }

    /** True when the game's APK download is paused or failed, so it can be resumed. */
    public boolean canResume(int gameId, String pkgName) {
        DownloadRecord record = getDownloadRecord(gameId, pkgName);
        // Example: a record with status 2 gives true. Status 1 gives false, and so does a game
        // with no APK record.
        return record != null && (record.status == 2 || record.status == 4);
    }

    /** APK downloads that are waiting, running, paused or failed. */
    public int getPendingDownloadRecordCount() {
        // Data-package rows (type 1) are never counted.
        return countRows(TABLE, "type=0 AND status IN (0,1,2,4)", null);
    }

    /** {"downloadBytes":…, "downloadLength":…} of the game's APK; empty without a record. */
    public JSONObject getApkProgress(int gameId, String pkgName) {
        // The result is an empty object rather than null when no record exists, so callers can
        // read it without a null check.
        JSONObject json = new JSONObject();
        DownloadRecord record = getDownloadRecord(gameId, pkgName);
        if (record != null) {
            try {
                json.put("downloadBytes", record.downloadedBytes);
                json.put("downloadLength", record.fileLength);
            } catch (JSONException e) {
                Logger.printError(e);
            }
        }
        return json;
    }

    public int updateApkState(int gameId, String pkgName, long downloadedBytes, long fileLength, int status) {
        // Returns the number of rows changed. That is 0 when no APK row matches or when all three
        // value arguments are -1.
        return update(stateValues(downloadedBytes, fileLength, status), APK,
                new String[]{String.valueOf(gameId), pkgName});
    }

    public int updateDataState(int id, long downloadedBytes, long fileLength, int status) {
        // Data packages share the game id and package name with their APK, so they are addressed
        // by the row id that insert returned.
        return update(stateValues(downloadedBytes, fileLength, status), "_id=?",
                new String[]{String.valueOf(id)});
    }

    public int updateApkStateWithReason(int gameId, String pkgName, long downloadedBytes, long fileLength, int status, int reason) {
        ContentValues values = stateValues(downloadedBytes, fileLength, status);
        // Put after stateValues, so it replaces the 100 written for a status other than 4.
        // Example: status 2 with reason 7 stores status 2 and result_code 7.
        values.put("result_code", reason);
        return update(values, APK, new String[]{String.valueOf(gameId), pkgName});
    }

    public int updateDataStateWithReason(int id, long downloadedBytes, long fileLength, int status, int reason) {
        ContentValues values = stateValues(downloadedBytes, fileLength, status);
        values.put("result_code", reason);
        return update(values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Example: (-1, 5000, 1) writes file_length 5000, status 1 and result_code 100, and leaves
     * downloaded_bytes as stored. (-1, -1, 4) writes only status 4 and keeps the row's
     * result_code.
     */
    private ContentValues stateValues(long downloadedBytes, long fileLength, int status) {
        ContentValues values = new ContentValues();
        if (downloadedBytes != -1) {
            values.put("downloaded_bytes", downloadedBytes);
        }
        if (fileLength != -1) {
            values.put("file_length", fileLength);
        }
        if (status != -1) {
            values.put("status", status);
            if (status != 4) {
                values.put("result_code", 100);
            }
        }
        return values;
    }

    private int update(ContentValues values, String selection, String[] args) {
        // Returning here also avoids passing an empty set of values to SQLiteDatabase.update,
        // which rejects it.
        if (values.size() == 0) {
            return 0;
        }
        try {
            return getWritableDatabase().update(TABLE, values, selection, args);
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    private DownloadRecord queryOne(String selection, String[] args) {
        // The limit is passed as the text "1". The _id DESC order makes the single row the newest
        // match.
        List<DownloadRecord> list = query(selection, args, "_id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<DownloadRecord> query(String selection, String[] args, String order, String limit) {
        return queryRows(TABLE, selection, args, order, limit, new RowReader<DownloadRecord>() {
            @Override
            public DownloadRecord read(Cursor c) {
                return readRecord(c);
            }
        });
    }

    /**
     * Columns are read by name, so this does not depend on the column order. silent_install is
     * stored as 0 or 1, and any non-zero value reads as true.
     */
    private static DownloadRecord readRecord(Cursor c) {
        DownloadRecord r = new DownloadRecord();
        r.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        r.gameId = c.getInt(c.getColumnIndexOrThrow("game_id"));
        r.pkgName = c.getString(c.getColumnIndexOrThrow("pkg_name"));
        r.gameName = c.getString(c.getColumnIndexOrThrow("game_name"));
        r.type = c.getInt(c.getColumnIndexOrThrow("type"));
        r.versionCode = c.getInt(c.getColumnIndexOrThrow("version_code"));
        r.versionName = c.getString(c.getColumnIndexOrThrow("version_name"));
        r.downloadUrl = c.getString(c.getColumnIndexOrThrow("download_url"));
        r.iconUrl = c.getString(c.getColumnIndexOrThrow("icon_url"));
        r.checksum = c.getString(c.getColumnIndexOrThrow("checksum"));
        r.channelId = c.getString(c.getColumnIndexOrThrow("channel_id"));
        r.extraInfo = c.getString(c.getColumnIndexOrThrow("extra_info"));
        r.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
        r.fileLength = c.getLong(c.getColumnIndexOrThrow("file_length"));
        r.downloadedBytes = c.getLong(c.getColumnIndexOrThrow("downloaded_bytes"));
        r.status = c.getInt(c.getColumnIndexOrThrow("status"));
        r.resultCode = c.getInt(c.getColumnIndexOrThrow("result_code"));
        r.priority = c.getInt(c.getColumnIndexOrThrow("priority"));
        r.silentInstall = c.getInt(c.getColumnIndexOrThrow("silent_install")) != 0;
        return r;
    }
}
