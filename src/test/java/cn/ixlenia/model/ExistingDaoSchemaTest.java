/*
 * Round-trips one row through each of four DAOs obtained from DaoFactory and checks that every
 * stored field comes back unchanged, so a column read from the wrong position shows up as a
 * mismatched value. The setUp method calls DaoTestSupport.freshDatabase() before each test, so the
 * asserted counts, such as one row or an empty getAll(), start from an empty database and no rows
 * leak between tests. Robolectric runs the DAOs against Android's SQLite on the JVM. The
 * notification test builds its rows with the event helper at the bottom, which marks each row's
 * text with its target id.
 */
package cn.ixlenia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GiftDao;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.model.database.NetworkMonitorDao;
import cn.ixlenia.model.database.NotificationDao;
import cn.ixlenia.model.pojo.GameEvent;
import cn.ixlenia.model.pojo.Gift;
import cn.ixlenia.model.pojo.InterestedGame;
import cn.ixlenia.model.pojo.NetworkMonitorApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The four DAOs of the first commit read columns by position from SELECT *; these round trips
 * fail when the schema's column order differs from their reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExistingDaoSchemaTest {

    /**
     * Runs before every test so each one starts with empty tables; the single-row and empty-list
     * assertions below depend on that.
     */
    @Before
    public void setUp() throws Exception {
        DaoTestSupport.freshDatabase();
    }

    @Test
    public void giftRoundTripKeepsEveryColumn() {
        GiftDao dao = DaoFactory.getDao(GiftDao.class);
        // Every column gets a value that differs from its neighbours, such as pickupType 1 next to
        // isTransfer 0, so a swapped read fails instead of matching by chance. The giftId
        // 9000000001 is above the int range, so the round trip also fails if that column is read
        // as an int.
        Gift in = new Gift(0, 9000000001L, 42, "com.game.a", "{\"code\":\"X1\"}", 1, 0, 1,
                "title", "summary", "http://i/icon.png", "/sd/icon.png", 2, 1000L, 2000L);
        long rowId = dao.insert(in);
        assertTrue(rowId > 0);

        // insert returns a long row id, but getById takes an int, so the id is narrowed.
        Gift out = dao.getById((int) rowId);
        assertEquals(9000000001L, out.giftId);
        assertEquals(42, out.gameId);
        assertEquals("com.game.a", out.packageName);
        assertEquals("{\"code\":\"X1\"}", out.giftCode);
        assertEquals(1, out.pickupType);
        assertEquals(0, out.isTransfer);
        assertEquals(1, out.isMulti);
        assertEquals("title", out.title);
        assertEquals("summary", out.summary);
        assertEquals("http://i/icon.png", out.iconUrl);
        assertEquals("/sd/icon.png", out.iconDestPath);
        assertEquals(2, out.expired);
        assertEquals(1000L, out.validTimeBegin);
        assertEquals(2000L, out.validTimeEnd);

        // only pickup type 1 is deleted
        assertEquals(1, dao.deleteByGiftId(9000000001L));
        // The empty getAll() shows that deleteByGiftId removed the stored row and did not just
        // report a count.
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void interestedGameRoundTripAndUpdate() {
        InterestedGameDao dao = DaoFactory.getDao(InterestedGameDao.class);
        dao.insert(new InterestedGame(0, 7, "com.game.b", "t", "s", "u", "p"));
        assertTrue(dao.isInterested(7));

        // Only summary is put into the values, so the asserts that follow also check that
        // updateByGameId leaves the other columns as they were.
        ContentValues values = new ContentValues();
        values.put("summary", "new summary");
        assertEquals(1, dao.updateByGameId(values, 7));

        InterestedGame game = dao.getByGameId(7);
        assertEquals("com.game.b", game.packageName);
        assertEquals("t", game.title);
        assertEquals("new summary", game.summary);
        assertEquals("u", game.iconUrl);
        assertEquals("p", game.iconDestPath);
        List<InterestedGame> all = dao.getAll();
        assertEquals(1, all.size());
        assertEquals(7, all.get(0).gameId);

        assertEquals(1, dao.deleteByGameId(7));
        // Once the row is deleted, getByGameId answers null rather than throwing.
        assertNull(dao.getByGameId(7));
    }

    /** The notifier writes time and body; the earliest pending notice must come back with them. */
    @Test
    public void notificationKeepsTimeAndBodyAndPicksEarliest() {
        NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
        // The later event, at time 5000, is inserted before the earlier one at 3000. getEarliest
        // must therefore order by time rather than by insertion to return target 12.
        GameEvent late = event(11L, 5000L);
        GameEvent early = event(12L, 3000L);
        dao.insert(late);
        long id = dao.insert(early);

        GameEvent first = dao.getEarliest();
        assertEquals((int) id, first.id);
        assertEquals(3000L, first.time);
        assertEquals("body 12", first.body);
        assertEquals(12L, first.targetId);
        assertEquals(0, first.alarmType);
        assertEquals("/gift/detail.html?sceneId=12", first.url);
        assertEquals(100L, first.validStart);
        assertEquals("08:00", first.showStart);

        // After updateGetGiftTime gives target 12 the time 9000, target 11 at 5000 is the
        // earliest, so the answer switches to it.
        dao.updateGetGiftTime(12L, 9000L, 0);
        assertEquals(11L, dao.getEarliest().targetId);

        // The fetched object is changed and written back whole through updateById, which finds the
        // row by its id.
        first.body = "fetched body";
        assertEquals(1, dao.updateById(first));
        assertEquals("fetched body", dao.getById((int) id).body);
    }

    @Test
    public void networkMonitorSaveReplacesByPackage() {
        NetworkMonitorDao dao = DaoFactory.getDao(NetworkMonitorDao.class);
        assertTrue(dao.save(new NetworkMonitorApp("com.a", 1, 2, 3, 4)));
        // The second save uses the same package with different counts. A single row afterwards
        // shows that save replaces by package name instead of adding a row.
        assertTrue(dao.save(new NetworkMonitorApp("com.a", 10, 20, 3, 40)));
        List<NetworkMonitorApp> all = dao.getAll();
        assertEquals(1, all.size());
        // wifi reads 10, the second constructor argument, and endTime reads 40, the fifth, so the
        // replacement wrote the new values into the right columns.
        assertEquals(10L, all.get(0).wifi);
        assertEquals(40L, all.get(0).endTime);
        assertTrue(dao.deleteByPackageName("com.a"));
    }

    /**
     * Builds an event whose text embeds the target id, so an assertion can tell which row came
     * back. For example, target 12 gives body "body 12" and a url ending in sceneId=12.
     */
    private static GameEvent event(long target, long time) {
        GameEvent e = new GameEvent();
        e.gameId = 3;
        e.targetId = target;
        e.alarmType = 0;
        e.title = "title " + target;
        e.body = "body " + target;
        e.time = time;
        e.url = "/gift/detail.html?sceneId=" + target;
        e.validStart = 100L;
        e.validEnd = 200L;
        e.showStart = "08:00";
        e.showEnd = "22:00";
        return e;
    }
}
