package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
        if (url == null) {
            return false;
        }
        Cursor c = null;
        try {
            c = getReadableDatabase().query("bookmark", new String[]{"_id"}, "url=?",
                    new String[]{url}, null, null, null);
            return c.getCount() > 0;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Returns 1 when the page was added, 0 when it was already there or on failure. */
    public int addBookmark(String title, String url) {
        try {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("url", url);
            values.put("add_time", System.currentTimeMillis());
            long id = getWritableDatabase().insertWithOnConflict("bookmark", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
            return id != -1 ? 1 : 0;
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }

    /** Returns the number of rows removed. */
    public Integer removeBookmark(String url) {
        try {
            return getWritableDatabase().delete("bookmark", "url=?", new String[]{url});
        } catch (Exception e) {
            Logger.printError(e);
            return 0;
        }
    }
}
