/*
 * Subclasses pass in a DatabaseManager and get its readable or writable database on each call,
 * plus helpers that each wrap one SQLite call in a try block.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DAOs: hands out the shared database, and the row count, insert-if-new and
 * row-list reads the DAOs share. Each of these logs a failure and answers 0, false or an empty
 * list.
 */
public class BaseDao {

    /** Makes one object of the cursor's current row. */
    protected interface RowReader<T> {
        /**
         * Called once per row with the cursor already on it; it should read columns only, never
         * move the cursor.
         */
        T read(Cursor c);
    }

    protected final DatabaseManager dbManager;

    public BaseDao(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public SQLiteDatabase getReadableDatabase() {
        return dbManager.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbManager.getWritableDatabase();
    }

    /** How many rows of the table match the selection (null: all rows). */
    protected int countRows(String table, String selection, String[] args) {
        try {
            // queryNumEntries runs a COUNT query; its long result is narrowed to int.
            return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, selection, args);
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    /** Adds the row unless it clashes with one already there; true when it was added. */
    protected boolean insertOrIgnore(String table, ContentValues values) {
        try {
            // insertWithOnConflict returns -1 both for a row ignored on conflict and for a failed
            // insert, so false covers both cases.
            return getWritableDatabase().insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        }
    }

    /** The matching rows (all columns) in the given order, at most limit of them (null: all). */
    protected <T> List<T> queryRows(String table, String selection, String[] args, String orderBy,
            String limit, RowReader<T> reader) {
        List<T> result = new ArrayList<T>();
        Cursor c = null;
        try {
            // Null columns select every column; a null limit returns all rows.
            c = getReadableDatabase().query(table, null, selection, args, null, null, orderBy, limit);
            while (c.moveToNext()) {
                result.add(reader.read(c));
            }
        } catch (Exception e) {
            // A failure partway leaves the rows read so far in the returned list.
            Logger.printError(e);
        } finally {
            // The cursor is closed on both paths; it stays null if the query itself threw.
            if (c != null) c.close();
        }
        return result;
    }
}
