/*
 * Reads and writes rows of the my_gifts table as Gift objects, using the database helper inherited
 * from BaseDao. Both read paths query all columns and map them by position 0 to 14 into the Gift
 * constructor, so the table's column order must match that mapping. The public getters differ only
 * in their selection and ordering. Every method catches exceptions, logs them and returns an empty
 * or partial list, null, -1 or 0 instead of throwing.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.pojo.Gift;
import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class GiftDao extends BaseDao {

    /**
     * Binds to the DatabaseManager obtained from the application instance, so that instance must
     * exist before a GiftDao is built.
     */
    private GiftDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public List<Gift> getAll() {
        return queryList(null, null);
    }

    public Gift getById(int id) {
        // Passes a null order to queryOne, and returns null when no row has this _id or the query
        // fails.
        return queryOne("_id=?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * Turns every matching row into a Gift. The sort is fixed here whatever the caller passes:
     * higher expired comes first, then newest _id, e.g. (_id 2, expired 1), (_id 7, expired 0),
     * (_id 5, expired 0). If a failure happens partway through, the gifts already added are kept
     * and the partial list is returned.
     */
    private List<Gift> queryList(String selection, String[] selectionArgs) {
        List<Gift> result = new ArrayList<Gift>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query("my_gifts",
                    null, selection, selectionArgs, null, null, "expired DESC, _id DESC");
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    long giftId = c.getLong(1);
                    int gameId = c.getInt(2);
                    String packageName = c.getString(3);
                    String giftCode = c.getString(4);
                    int pickupType = c.getInt(5);
                    int isTransfer = c.getInt(6);
                    int isMulti = c.getInt(7);
                    String title = c.getString(8);
                    String summary = c.getString(9);
                    String iconUrl = c.getString(10);
                    String iconDestPath = c.getString(11);
                    int expired = c.getInt(12);
                    long validTimeBegin = c.getLong(13);
                    long validTimeEnd = c.getLong(14);
                    Gift gift = new Gift(id, giftId, gameId, packageName, giftCode,
                            pickupType, isTransfer, isMulti, title, summary, iconUrl,
                            iconDestPath, expired, validTimeBegin, validTimeEnd);
                    Logger.log(gift.toString());
                    result.add(gift);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (c != null) c.close();
        }
        return result;
    }

    public Gift getByGiftId(long giftId) {
        // gift_id is not treated as unique here. When several rows match, the one with the
        // highest expired value, then the newest _id, is returned.
        return queryOne("gift_id=?", new String[]{String.valueOf(giftId)}, "expired DESC, _id DESC");
    }

    /**
     * Maps only the first row of the cursor. Returns null when the query yields no rows. It also
     * returns null when the query throws, because the catch falls through to the final return
     * after the cursor is closed.
     */
    private Gift queryOne(String selection, String[] selectionArgs, String order) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("my_gifts",
                    null, selection, selectionArgs, null, null, order);
            if (c != null && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    long giftId = c.getLong(1);
                    int gameId = c.getInt(2);
                    String packageName = c.getString(3);
                    String giftCode = c.getString(4);
                    int pickupType = c.getInt(5);
                    int isTransfer = c.getInt(6);
                    int isMulti = c.getInt(7);
                    String title = c.getString(8);
                    String summary = c.getString(9);
                    String iconUrl = c.getString(10);
                    String iconDestPath = c.getString(11);
                    int expired = c.getInt(12);
                    long validTimeBegin = c.getLong(13);
                    long validTimeEnd = c.getLong(14);
                    Gift gift = new Gift(id, giftId, gameId, packageName, giftCode,
                            pickupType, isTransfer, isMulti, title, summary, iconUrl,
                            iconDestPath, expired, validTimeBegin, validTimeEnd);
                    Logger.log(gift.toString());
                    return gift;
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
     * Writes every Gift field except _id, which is left for the database to assign. Returns the
     * new row id, or -1 when SQLite rejects the row or an exception is caught.
     */
    public long insert(Gift gift) {
        long result = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("gift_id", gift.giftId);
            values.put("game_id", gift.gameId);
            values.put("package_name", gift.packageName);
            values.put("gift_code", gift.giftCode);
            values.put("pickup_type", gift.pickupType);
            values.put("is_transfer", gift.isTransfer);
            values.put("is_multi", gift.isMulti);
            values.put("title", gift.title);
            values.put("summary", gift.summary);
            values.put("icon_url", gift.iconUrl);
            values.put("icon_dest_path", gift.iconDestPath);
            values.put("expired", gift.expired);
            values.put("valid_time_begin", gift.validTimeBegin);
            values.put("valid_time_end", gift.validTimeEnd);
            result = db.insert("my_gifts", null, values);
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = -1;
        }
        return result;
    }

    /**
     * Removes only rows whose pickup_type is 1, so a gift with the same gift_id and another
     * pickup_type stays. Returns the number of deleted rows, or 0 on failure.
     */
    public int deleteByGiftId(long giftId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("my_gifts",
                    "pickup_type=? AND gift_id=?",
                    new String[]{String.valueOf(1), String.valueOf(giftId)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }
}
