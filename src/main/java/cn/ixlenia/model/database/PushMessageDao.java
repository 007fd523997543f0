/*
 * Stores pushed messages in push_message, keyed by msg_id. insertMessage writes a new row with
 * every field, updateMessage rewrites an existing row's content, and updateState changes only the
 * state. toValues maps a PushMessage to columns for the first two, and readMessage maps every
 * queried row back by column name.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.PushMessage;
import cn.ixlenia.module.log.Logger;

import java.util.List;

/**
 * Pushed notices (table push_message), keyed by msgId.
 */
public class PushMessageDao extends BaseDao {

    PushMessageDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public PushMessage getMessage(int msgId) {
        // msg_id is the primary key, so at most one row matches and no order is needed. The result
        // is null when the message is not stored.
        List<PushMessage> list = query("msg_id=?", new String[]{String.valueOf(msgId)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Messages in the given state, ordered by orderBy (null: by display time). */
    public List<PushMessage> queryByState(int state, String orderBy) {
        // orderBy is passed on as the sort clause text, so it must name push_message columns, for
        // example "display_time DESC".
        return query("state=?", new String[]{String.valueOf(state)},
                orderBy != null ? orderBy : "display_time ASC");
    }

    public long insertMessage(PushMessage message) {
        try {
            // If the msg_id is already stored, the primary key is violated and
            // SQLiteDatabase.insert returns -1 instead of throwing. Use updateMessage for ids that
            // are already known.
            return getWritableDatabase().insert("push_message", null, toValues(message));
        } catch (Exception e) {
            Logger.printError(e);
            return -1;
        }
    }

    /** Refreshes a stored message's content; its state (pending, shown, expired) stays. */
    public int updateMessage(PushMessage message) {
        try {
            ContentValues values = toValues(message);
            // msg_id remains among the values, but it equals the key the row is selected by, so
            // the row keeps its key.
            values.remove("state");
            // Returns 0 when no row has this msg_id. Nothing is inserted in that case.
            return getWritableDatabase().update("push_message", values, "msg_id=?",
                    new String[]{String.valueOf(message.msgId)});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    public int updateState(int msgId, int state) {
        try {
            ContentValues values = new ContentValues();
            values.put("state", state);
            // Returns the number of rows changed: 0 for an unknown id or on failure.
            return getWritableDatabase().update("push_message", values, "msg_id=?",
                    new String[]{String.valueOf(msgId)});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    private ContentValues toValues(PushMessage m) {
        ContentValues values = new ContentValues();
        values.put("msg_id", m.msgId);
        values.put("type_id", m.typeId);
        values.put("title", m.title);
        values.put("summary", m.summary);
        values.put("display_time", m.displayTime);
        values.put("target_location", m.targetLocation);
        values.put("state", m.state);
        values.put("valid_start_time", m.validStartTime);
        values.put("valid_end_time", m.validEndTime);
        values.put("show_start_time", m.showStartTime);
        values.put("show_end_time", m.showEndTime);
        return values;
    }

    private List<PushMessage> query(String selection, String[] args, String orderBy) {
        return queryRows("push_message", selection, args, orderBy, null, new RowReader<PushMessage>() {
            @Override
            public PushMessage read(Cursor c) {
                return readMessage(c);
            }
        });
    }

    private static PushMessage readMessage(Cursor c) {
        // Each column is looked up by name, so the table's column order does not matter here.
        return new PushMessage(
                c.getInt(c.getColumnIndexOrThrow("msg_id")),
                c.getInt(c.getColumnIndexOrThrow("type_id")),
                c.getString(c.getColumnIndexOrThrow("title")),
                c.getString(c.getColumnIndexOrThrow("summary")),
                c.getLong(c.getColumnIndexOrThrow("display_time")),
                c.getString(c.getColumnIndexOrThrow("target_location")),
                c.getInt(c.getColumnIndexOrThrow("state")),
                c.getLong(c.getColumnIndexOrThrow("valid_start_time")),
                c.getLong(c.getColumnIndexOrThrow("valid_end_time")),
                c.getString(c.getColumnIndexOrThrow("show_start_time")),
                c.getString(c.getColumnIndexOrThrow("show_end_time")));
    }
}
