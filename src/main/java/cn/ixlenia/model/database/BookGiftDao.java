/*
 * Reads booked gift scenes from book_gift through the shared BaseDao row reader. Both lookups go
 * through query, which orders rows by start time and then by row id, and readGift turns each
 * cursor row into a BookGift. The constructor is package-private, so instances are built through
 * DaoFactory.
 */
package cn.ixlenia.model.database;

import android.database.Cursor;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.BookGift;

import java.util.List;

/**
 * Booked gift scenes (table book_gift). A scene is looked up by its scene id, the id the sync
 * messages carry.
 */
public class BookGiftDao extends BaseDao {

    BookGiftDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public BookGift getById(int sceneId) {
        // scene_id has no unique key, so several rows may match. The earliest by start_time is
        // returned, with ties broken by _id, and null when no row matches.
        List<BookGift> list = query("scene_id=?", new String[]{String.valueOf(sceneId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<BookGift> getAll() {
        return query(null, null);
    }

    private List<BookGift> query(String selection, String[] args) {
        return queryRows("book_gift", selection, args, "start_time ASC, _id ASC", null,
                new RowReader<BookGift>() {
            @Override
            public BookGift read(Cursor c) {
                return readGift(c);
            }
        });
    }

    /**
     * Columns are found by name, so this does not depend on the column order in DatabaseManager. A
     * column missing from the cursor makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private static BookGift readGift(Cursor c) {
        BookGift gift = new BookGift();
        gift.id = c.getInt(c.getColumnIndexOrThrow("_id"));
        gift.sceneId = c.getLong(c.getColumnIndexOrThrow("scene_id"));
        gift.gameId = c.getInt(c.getColumnIndexOrThrow("game_id"));
        gift.giftId = c.getLong(c.getColumnIndexOrThrow("gift_id"));
        gift.packageName = c.getString(c.getColumnIndexOrThrow("package_name"));
        gift.title = c.getString(c.getColumnIndexOrThrow("title"));
        gift.summary = c.getString(c.getColumnIndexOrThrow("summary"));
        gift.expired = c.getInt(c.getColumnIndexOrThrow("expired"));
        gift.iconUrl = c.getString(c.getColumnIndexOrThrow("icon_url"));
        gift.startTime = c.getLong(c.getColumnIndexOrThrow("start_time"));
        gift.status = c.getInt(c.getColumnIndexOrThrow("status"));
        return gift;
    }
}
