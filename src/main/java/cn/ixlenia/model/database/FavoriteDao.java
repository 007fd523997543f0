/*
 * Stores favourite games in favorite_game, whose primary key is game_id, so a game has at most one
 * row. add writes every field with replace-on-conflict, and getAll reads rows back by column
 * position, newest first. isFavorite and remove match on game_id.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.FavoriteGame;
import cn.ixlenia.module.log.Logger;

/**
 * The user's favourite games (table favorite_game), one row per game.
 */
public class FavoriteDao extends BaseDao {

    FavoriteDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public boolean isFavorite(int gameId) {
        return countRows("favorite_game", "game_id=?", new String[]{String.valueOf(gameId)}) > 0;
    }

    /** Adds the game, or replaces its row when it is already a favourite. */
    public boolean add(FavoriteGame game) {
        try {
            ContentValues values = new ContentValues();
            values.put("game_id", game.gameId);
            values.put("game_name", game.gameName);
            values.put("version_name", game.versionName);
            values.put("version_code", game.versionCode);
            values.put("page", game.page);
            values.put("download_url", game.downloadUrl);
            values.put("icon_url", game.iconUrl);
            values.put("icon_path", game.iconPath);
            values.put("file_size", game.fileSize);
            values.put("status", game.status);
            values.put("category", game.category);
            // The time is taken on each add, so adding an existing favourite again moves it to the
            // top of getAll.
            values.put("add_time", System.currentTimeMillis());
            // CONFLICT_REPLACE deletes the old row with the same game_id and inserts the new one,
            // so only the columns set here survive. Every column is set above. Failure gives -1,
            // which becomes false.
            return getWritableDatabase().insertWithOnConflict("favorite_game", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        }
    }

    /** Every favourite, the latest added first. */
    public List<FavoriteGame> getAll() {
        return queryRows("favorite_game", null, null, "add_time DESC", null, new RowReader<FavoriteGame>() {
            @Override
            public FavoriteGame read(Cursor c) {
                // the columns in the table's order
                return new FavoriteGame(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getLong(8), c.getInt(9), c.getString(10));
            }
        });
    }

    public int remove(int gameId) {
        try {
            // game_id is the primary key, so this removes 0 or 1 rows. An exception is logged and
            // reported as 0.
            return getWritableDatabase().delete("favorite_game", "game_id=?",
                    new String[]{String.valueOf(gameId)});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }
}
