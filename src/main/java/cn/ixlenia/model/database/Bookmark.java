/*
 * Keeps in-app browser bookmarks in the bookmark table, where url is UNIQUE. That constraint is
 * what makes addBookmark report an already saved page as 0 instead of adding a second row. Lookup,
 * listing and removal all match on the url.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import java.util.List;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.log.Logger;

/**
 * Bookmarked web pages of the in-app browser (table bookmark), one row per url.
 */
public class Bookmark extends BaseDao {

    Bookmark() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public boolean isBookmarked(String url) {
        // A null url cannot match url=?, so the method returns false at once rather than passing
        // null as a selection argument.
        if (url == null) {
            return false;
        }
        return countRows("bookmark", "url=?", new String[]{url}) > 0;
    }

    /** Returns 1 when the page was added, 0 when it was already there or on failure. */
    public int addBookmark(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        // Stored for each row, but getAll sorts by the AUTOINCREMENT _id, not by this value.
        values.put("add_time", System.currentTimeMillis());
        return insertOrIgnore("bookmark", values) ? 1 : 0;
    }

    /** Every bookmark as (title, url), the latest added first. */
    public List<Pair<String, String>> getAll() {
        return queryRows("bookmark", null, null, "_id DESC", null, new RowReader<Pair<String, String>>() {
            @Override
            public Pair<String, String> read(Cursor c) {
                return Pair.create(c.getString(c.getColumnIndexOrThrow("title")),
                        c.getString(c.getColumnIndexOrThrow("url")));
            }
        });
    }

    /** Returns the number of rows removed. */
    public Integer removeBookmark(String url) {
        try {
            // The url is UNIQUE, so this removes 0 or 1 rows. An exception is logged and reported
            // as 0.
            return getWritableDatabase().delete("bookmark", "url=?", new String[]{url});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }
}
