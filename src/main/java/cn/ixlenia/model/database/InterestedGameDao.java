/*
 * Stores and looks up InterestedGame rows in the interested_game table, with lookups, deletes and
 * updates keyed by game_id. Reads map columns by position 0 to 6, so the table layout must keep
 * that order. Failures are reported as an empty or partial list, false, null, -1 or 0 rather than
 * thrown. isInterested answers the existence question without building an object, which
 * getByGameId does.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.pojo.InterestedGame;
import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class InterestedGameDao extends BaseDao {

    /**
     * Uses the DatabaseManager obtained from the application instance, so that instance must
     * already be set.
     */
    private InterestedGameDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    /**
     * Returns rows with the newest _id first. If a failure happens midway, the games read so far
     * are returned.
     */
    public List<InterestedGame> getAll() {
        List<InterestedGame> interestedGames = new ArrayList<InterestedGame>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query("interested_game",
                    null, null, null, null, null, "_id DESC");
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    int gameId = c.getInt(1);
                    String packageName = c.getString(2);
                    String title = c.getString(3);
                    String summary = c.getString(4);
                    String iconUrl = c.getString(5);
                    String iconDestPath = c.getString(6);
                    InterestedGame interestedGame = new InterestedGame(id, gameId,
                            packageName, title, summary, iconUrl, iconDestPath);
                    Logger.log(interestedGame.toString());
                    interestedGames.add(interestedGame);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (c != null) c.close();
        }
        return interestedGames;
    }

    /**
     * Selects the constant 1 instead of real columns, so only the row count matters. Any exception
     * in the query is swallowed and yields false. getReadableDatabase runs before the try,
     * however, so an error while opening the database reaches the caller.
     */
    public boolean isInterested(int gameId) {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            c = db.query("interested_game", new String[]{"1"},
                    "game_id=?", new String[]{String.valueOf(gameId)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            // noop
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    /**
     * Column 1 is not read; the gameId argument is used instead, because the selection guarantees
     * the two are equal. There is no ORDER BY, so if several rows share the game_id, the query
     * does not fix which one is returned.
     */
    public InterestedGame getByGameId(int gameId) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("interested_game",
                    null, "game_id=?", new String[]{String.valueOf(gameId)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    String packageName = c.getString(2);
                    String title = c.getString(3);
                    String summary = c.getString(4);
                    String iconUrl = c.getString(5);
                    String iconDestPath = c.getString(6);
                    InterestedGame interestedGame = new InterestedGame(id, gameId,
                            packageName, title, summary, iconUrl, iconDestPath);
                    Logger.log(interestedGame.toString());
                    return interestedGame;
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
     * Leaves _id to the database and returns the new row id, or -1 on rejection or exception.
     * Nothing here checks whether a row with the same game_id already exists.
     */
    public long insert(InterestedGame interestedGame) {
        long result = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("game_id", interestedGame.gameId);
            values.put("package_name", interestedGame.packageName);
            values.put("title", interestedGame.title);
            values.put("summary", interestedGame.summary);
            values.put("icon_url", interestedGame.iconUrl);
            values.put("icon_dest_path", interestedGame.iconDestPath);
            result = db.insert("interested_game", null, values);
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = -1;
        }
        return result;
    }

    /**
     * Removes every row with this game_id and returns how many were removed, or 0 on error.
     */
    public int deleteByGameId(int gameId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("interested_game",
                    "game_id=?", new String[]{String.valueOf(gameId)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }

    /**
     * The keys in values must be interested_game column names. Every row with the game_id is
     * updated, and the count of changed rows is returned.
     */
    public int updateByGameId(ContentValues values, int gameId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.update("interested_game", values,
                    "game_id=?", new String[]{String.valueOf(gameId)});
            Logger.log("result: " + result);
        } catch (Exception e) {
            Logger.log(e);
            result = 0;
        }
        return result;
    }
}
