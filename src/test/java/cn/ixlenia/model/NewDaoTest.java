/*
 * Exercises the DAOs for download records, package sets, push messages, favorites and bookmarks,
 * each obtained from DaoFactory against a database that DaoTestSupport.freshDatabase() resets
 * before every test. The download tests follow rows for game 5 and package com.game.c through
 * GameDao's state updates. The APK row is addressed by game id and package, and its data-package
 * twin by its own row id. record() builds both rows from the same values, with only type
 * differing. The remaining tests check that repeated inserts of the same key leave a single entry.
 */
package cn.ixlenia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import cn.ixlenia.model.database.Bookmark;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.FavoriteDao;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.database.GamePackageDao;
import cn.ixlenia.model.database.InstalledGameDao;
import cn.ixlenia.model.database.PushMessageDao;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.FavoriteGame;
import cn.ixlenia.model.pojo.PushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewDaoTest {

    @Before
    public void setUp() throws Exception {
        DaoTestSupport.freshDatabase();
    }

    /** Download life: stored, progress written, failed with a reason, resumed, installed. */
    @Test
    public void downloadRecordLifecycle() throws Exception {
        GameDao dao = DaoFactory.getDao(GameDao.class);
        DownloadRecord apk = record(0);
        assertTrue(dao.insert(apk) > 0);
        DownloadRecord data = record(1);
        dao.insert(data);
        // Both rows are at status 0, yet the count is 1. It drops to 0 once the APK row reaches
        // status 3, while the data row is still at 0, so only the APK row is counted.
        assertEquals(1, dao.getPendingDownloadRecordCount());

        // The arguments are game id, package, downloaded bytes, file length and status, as shown
        // by getApkProgress reading back 400 of 1000.
        dao.updateApkState(5, "com.game.c", 400L, 1000L, 1);
        JSONObject progress = dao.getApkProgress(5, "com.game.c");
        assertEquals(400L, progress.getLong("downloadBytes"));
        assertEquals(1000L, progress.getLong("downloadLength"));

        // Status 4 with reason 301 can then be read from the record, and canResume holds for it.
        dao.updateApkStateWithReason(5, "com.game.c", 500L, 1000L, 4, 301);
        DownloadRecord failed = dao.getDownloadRecord(5, "com.game.c");
        assertEquals(4, failed.status);
        assertEquals(301, failed.resultCode);
        assertTrue(dao.canResume(5, "com.game.c"));

        // -1 leaves the byte counts alone; a new state clears the failure reason
        dao.updateApkState(5, "com.game.c", -1L, -1L, 3);
        DownloadRecord done = dao.getDownloadRecord(5, "com.game.c");
        assertEquals(500L, done.downloadedBytes);
        assertEquals(1000L, done.fileLength);
        assertEquals(3, done.status);
        // Once the state changes, resultCode reads 100, the value the record holds when no failure
        // reason is set.
        assertEquals(100, done.resultCode);
        assertEquals(0, dao.getPendingDownloadRecordCount());
        assertFalse(dao.canResume(5, "com.game.c"));

        // the data package is updated by its own id, apart from the APK
        dao.updateDataState(data.id, 20L, 30L, 1);
        DownloadRecord pkg = dao.getDataPackageRecord(5, "com.game.c");
        assertEquals(1, pkg.type);
        assertEquals(20L, pkg.downloadedBytes);
        // The APK record still reports status 3, so updateDataState touched only the type 1 row.
        assertEquals(3, dao.getDownloadRecord(5, "com.game.c").status);
    }

    /** PackageInstalledTask matches an installed APK by package, version code and size. */
    @Test
    public void findRecordMatchesInstalledApk() {
        GameDao dao = DaoFactory.getDao(GameDao.class);
        DownloadRecord apk = record(0);
        dao.insert(apk);
        dao.updateApkState(5, "com.game.c", 1000L, 1000L, 3);

        // The package, version code 12 and size 1000 all match the stored row after updateApkState
        // set it to 1000 of 1000 bytes.
        DownloadRecord found = dao.findRecord("com.game.c", 12, 1000L);
        assertNotNull(found);
        assertEquals(5, found.gameId);
        assertEquals("Game C", found.gameName);
        // Changing a single key, to version 13 here or size 999 on the next line, gives null, so
        // every key takes part in the match.
        assertNull(dao.findRecord("com.game.c", 13, 1000L));
        assertNull(dao.findRecord("com.game.c", 12, 999L));
        assertTrue(dao.contains(5));
        assertFalse(dao.contains(6));
    }

    @Test
    public void packageSetsIgnoreDuplicates() throws Exception {
        GamePackageDao games = DaoFactory.getDao(GamePackageDao.class);
        // The array repeats com.a, and the second call repeats com.b; insertAll must accept these
        // without failing.
        games.insertAll(new JSONArray("[\"com.a\",\"com.b\",\"com.a\"]"));
        games.insertAll(new JSONArray("[\"com.b\"]"));
        assertTrue(games.contains("com.a"));
        assertTrue(games.contains("com.b"));
        assertFalse(games.contains("com.c"));

        InstalledGameDao installed = DaoFactory.getDao(InstalledGameDao.class);
        assertFalse(installed.exists("com.a"));
        // Adding the same package twice must not fail, and exists then reports it.
        installed.add("com.a");
        installed.add("com.a");
        assertTrue(installed.exists("com.a"));
    }

    @Test
    public void pushMessagesMoveOutOfPendingWhenShown() {
        PushMessageDao dao = DaoFactory.getDao(PushMessageDao.class);
        // Message 2 with time 200 goes in before message 1 with time 100. Getting msgId 1 first
        // from queryByState shows the list is sorted, and here time and id give the same order.
        dao.insertMessage(new PushMessage(2, 1, "b", "s", 200L, "/x", 0, 0, 0, "", ""));
        dao.insertMessage(new PushMessage(1, 1, "a", "s", 100L, "/y", 0, 0, 0, "", ""));
        List<PushMessage> pending = dao.queryByState(0, null);
        assertEquals(2, pending.size());
        assertEquals(1, pending.get(0).msgId);

        // The replacement keeps msgId 2 but changes the title to b2 and the second argument to 3.
        // getMessage(3) staying null at the end shows that no row was created under that value.
        dao.updateMessage(new PushMessage(2, 3, "b2", "s", 200L, "/x", 0, 0, 0, "", ""));
        assertEquals("b2", dao.getMessage(2).title);
        // updateState(1, 1) moves message 1 out of state 0, which leaves message 2 as the only
        // pending message.
        dao.updateState(1, 1);
        pending = dao.queryByState(0, null);
        assertEquals(1, pending.size());
        assertEquals(2, pending.get(0).msgId);
        assertNull(dao.getMessage(3));
    }

    @Test
    public void favoritesAndBookmarks() {
        FavoriteDao favorites = DaoFactory.getDao(FavoriteDao.class);
        favorites.add(new FavoriteGame(8, "G", "1.0", 1, "detail", "http://d", "http://i", "", 10L, 0, "rpg"));
        assertTrue(favorites.isFavorite(8));
        assertEquals(1, favorites.remove(8));
        assertFalse(favorites.isFavorite(8));

        Bookmark bookmarks = DaoFactory.getDao(Bookmark.class);
        // addBookmark returns 1 for a new URL and 0 for a repeat, so a duplicate is refused rather
        // than stored twice.
        assertEquals(1, bookmarks.addBookmark("Forum", "http://bbs/1"));
        assertEquals(0, bookmarks.addBookmark("Forum", "http://bbs/1"));
        assertTrue(bookmarks.isBookmarked("http://bbs/1"));
        // removeBookmark returns a boxed Integer, which is why the expected value is
        // Integer.valueOf(1).
        assertEquals(Integer.valueOf(1), bookmarks.removeBookmark("http://bbs/1"));
        assertFalse(bookmarks.isBookmarked("http://bbs/1"));
    }

    /**
     * Builds the shared download row for game 5, version 12, status 0 and a 1000-byte length. Type
     * 0 serves as the APK and type 1 as its data package.
     */
    private static DownloadRecord record(int type) {
        DownloadRecord r = new DownloadRecord();
        r.gameId = 5;
        r.pkgName = "com.game.c";
        r.gameName = "Game C";
        r.versionCode = 12;
        r.type = type;
        r.status = 0;
        r.fileLength = 1000L;
        return r;
    }
}
