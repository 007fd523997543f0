/*
 * Manages GameEvent rows in net_game_notification, addressed by _id, by the pair target_id and
 * alarm_type, or by game_id and alarm_type. Both read paths fill a GameEvent from columns 0 to 12
 * by position. The writes name their columns instead, storing body in content and time in
 * get_gift_time. getEarliest picks the row with the smallest get_gift_time, which
 * updateGetGiftTime changes. Errors are logged and turned into null, -1 or 0.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.pojo.GameEvent;
import cn.ixlenia.module.log.Logger;

public class NotificationDao extends BaseDao {

    /**
     * Uses the DatabaseManager obtained from the application instance, so that instance must exist
     * first.
     */
    private NotificationDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public GameEvent getById(int id) {
        return queryOne("_id=?", new String[]{String.valueOf(id)});
    }

    // WARN! 参数一定不能写反了!
    public GameEvent getByTargetAndType(long target, int alarmType) {
        // The two values must be supplied in the same order as the placeholders: target binds to
        // target_id, then alarmType binds to alarm_type.
        return queryOne("target_id=? and alarm_type=?", new String[]{String.valueOf(target), String.valueOf(alarmType)});
    }

    /**
     * Returns the first matching row, or null. There is no ORDER BY, so when several rows match,
     * the query does not fix which one comes back. A caught exception is logged and also yields
     * null.
     */
    private GameEvent queryOne(String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("net_game_notification",
                    null, selection, selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    GameEvent netGame = new GameEvent();
                    netGame.id = c.getInt(0);
                    netGame.gameId = c.getInt(1);
                    netGame.targetId = c.getLong(2);
                    netGame.alarmType = c.getInt(3);
                    netGame.title = c.getString(4);
                    netGame.body = c.getString(5);
                    netGame.time = c.getLong(6);
                    netGame.url = c.getString(7);
                    netGame.status = c.getInt(8);
                    netGame.validStart = c.getLong(9);
                    netGame.validEnd = c.getLong(10);
                    netGame.showStart = c.getString(11);
                    netGame.showEnd = c.getString(12);
                    Logger.log(netGame.toString());
                    return netGame;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    public GameEvent getEarliest() {
        Cursor c = null;
        try {
            // SELECT * returns columns in table order, and the positional reads below rely on that
            // order. Example: rows with get_gift_time 300 and 100 return the 100 row. In SQLite's
            // ascending order, a NULL get_gift_time would sort before both.
            c = getReadableDatabase().rawQuery(
                    "SELECT * FROM net_game_notification ORDER BY get_gift_time ASC LIMIT 1",
                    null);
            if (c != null && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    GameEvent netGame = new GameEvent();
                    netGame.id = c.getInt(0);
                    netGame.gameId = c.getInt(1);
                    netGame.targetId = c.getLong(2);
                    netGame.alarmType = c.getInt(3);
                    netGame.title = c.getString(4);
                    netGame.body = c.getString(5);
                    netGame.time = c.getLong(6);
                    netGame.url = c.getString(7);
                    netGame.status = c.getInt(8);
                    netGame.validStart = c.getLong(9);
                    netGame.validEnd = c.getLong(10);
                    netGame.showStart = c.getString(11);
                    netGame.showEnd = c.getString(12);
                    Logger.log(netGame.toString());
                    return netGame;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Writes every field except id. Returns the new _id, or -1 on rejection or exception.
     */
    public long insert(GameEvent event) {
        long result = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("target_id", event.targetId);
            values.put("game_id", event.gameId);
            values.put("alarm_type", event.alarmType);
            values.put("title", event.title);
            values.put("content", event.body);
            values.put("get_gift_time", event.time);
            values.put("url", event.url);
            values.put("status", event.status);
            values.put("valid_start", event.validStart);
            values.put("valid_end", event.validEnd);
            values.put("show_start", event.showStart);
            values.put("show_end", event.showEnd);
            result = db.insert("net_game_notification", null, values);
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = -1;
        }
        return result;
    }

    /**
     * Removes every row matching both keys and returns the count, or 0 on error.
     */
    public int deleteByTargetAndType(long target, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("net_game_notification",
                    "target_id=? and alarm_type=?",
                    new String[]{String.valueOf(target), String.valueOf(alarmType)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * Keyed on game_id rather than target_id, so one call can remove events for several targets
     * that share the game and alarm type.
     */
    public int deleteByGameAndType(int game, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("net_game_notification",
                    "game_id=? and alarm_type=?",
                    new String[]{String.valueOf(game), String.valueOf(alarmType)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * Returns 1 or more when a row with this _id existed, and 0 when none did or an exception
     * occurred.
     */
    public int deleteById(int id) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("net_game_notification",
                    "_id=?", new String[]{String.valueOf(id)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * updates all fields excl. _id
     */
    public int updateById(GameEvent event) {
        // event.id only selects the row; its value is not written. Returns the number of rows
        // changed, 0 when no row has that id.
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("target_id", event.targetId);
            values.put("game_id", event.gameId);
            values.put("alarm_type", event.alarmType);
            values.put("title", event.title);
            values.put("content", event.body);
            values.put("get_gift_time", event.time);
            values.put("url", event.url);
            values.put("status", event.status);
            values.put("valid_start", event.validStart);
            values.put("valid_end", event.validEnd);
            values.put("show_start", event.showStart);
            values.put("show_end", event.showEnd);
            result = db.update("net_game_notification", values,
                    "_id=?", new String[]{String.valueOf(event.id)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * Changes only get_gift_time, which moves the row within getEarliest's ordering. The arguments
     * run target, new time, then alarmType; the first and last bind to the two placeholders.
     */
    public int updateGetGiftTime(long target, long presentGenerateTime, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("get_gift_time", presentGenerateTime);
            result = db.update("net_game_notification", values,
                    "target_id=? and alarm_type=?",
                    new String[]{String.valueOf(target), String.valueOf(alarmType)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * Keys in values must be table column names, e.g. content for the body text and get_gift_time
     * for the time.
     */
    public int updateByTargetAndType(ContentValues values, long target, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.update("net_game_notification", values,
                    "target_id=? and alarm_type=?",
                    new String[]{String.valueOf(target), String.valueOf(alarmType)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }
}
