/*
 * Robolectric tests for the installed-games area. They cover package install and removal
 * broadcasts that update the installed list and send events, the push service polling a stub
 * content server and showing due notices, following and unfollowing games, gift reminder alarms,
 * and the local quick-download HTTP endpoint the push service opens. Each test starts after
 * InstalledTestSupport.reset() and waits on background work by polling through
 * InstalledTestSupport.await. Tests that start a server or service tear it down in a finally
 * block, so a failed assertion does not leave it running.
 */
package cn.ixlenia.installed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.installedgames.NetGameGiftNotifier;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.installedgames.ReceiverRegistrar;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.database.InstalledGameDao;
import cn.ixlenia.model.database.PushMessageDao;
import cn.ixlenia.model.pojo.InterestedGame;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;
import cn.ixlenia.system.service.NotificationsPushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InstalledAreaTest {

    private static final String PKG = "com.example.game";
    private NineGameClientApplication app;

    @Before
    public void setUp() throws Exception {
        InstalledTestSupport.reset();
        // The singleton is read after the reset so every test uses the current application.
        app = NineGameClientApplication.getInstance();
    }

    @Test
    public void packageInstallAndRemovalUpdateListAndSendEvents() throws Exception {
        // Collects the event codes sent to the foreground as ordinals, which the waits below
        // compare with EventType.ordinal().
        final List<Integer> codes = InstalledTestSupport.bindForeground();
        // Marks PKG as a known game package and adds it to the installed-game table before any
        // broadcast.
        app.getGamePackageDao(true).insertAll(new JSONArray().put(PKG));
        ((InstalledGameDao) DaoFactory.getDao(InstalledGameDao.class)).add(PKG);
        // Stores id 9 and name G for PKG; the reinstall at the end must restore exactly these
        // values.
        app.getPreferences().edit().putString("pref_game_id_info",
                new JSONObject().put(PKG, new JSONObject().put("game_id", 9).put("game_name", "G")).toString()).commit();
        // A real 16-byte file is used as the package's sourceDir, so code that reads the installed
        // APK finds it.
        File apk = File.createTempFile("game", ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[16]);
        out.close();
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionCode = 3;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Receivers must be registered before the broadcasts below, or those broadcasts go
        // unheard.
        new ReceiverRegistrar().registerReceivers();

        // The package: URI carries the name the receiver looks up.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return codes.contains(EventType.PACKAGE_INSTALLED.ordinal());
            }
        }));
        // After PACKAGE_INSTALLED, the provider holds PKG with the stored id, and the lookup by id
        // 9 works too.
        assertNotNull(app.getInstalledGameProvider().get(PKG));
        assertEquals(9, app.getInstalledGameProvider().get(PKG).gameId);
        assertTrue(app.getInstalledGameProvider().isInstalled(9));

        // Removed from the package manager before the broadcast so the app sees the package as
        // gone.
        shadowOf(app.getPackageManager()).deletePackage(PKG);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return codes.contains(EventType.PACKAGE_UNINSTALLED.ordinal());
            }
        }));
        assertNull(app.getInstalledGameProvider().get(PKG));

        // installed again with no download record: it comes back with the id and name stored for it
        DatabaseManager.getInstance(app).getWritableDatabase().delete("installed_game", null, null);
        shadowOf(app.getPackageManager()).getDeletedPackages().remove(PKG); // Robolectric keeps it as deleted
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The same PackageInfo is installed again, and the broadcast should now produce
        // PACKAGE_INSTALLED_HAS_NO_RECORD.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return codes.contains(EventType.PACKAGE_INSTALLED_HAS_NO_RECORD.ordinal());
            }
        }));
        assertEquals(9, app.getInstalledGameProvider().get(PKG).gameId);
        assertEquals("G", app.getInstalledGameProvider().get(PKG).gameName);
    }

    @Test
    public void pushPollStoresServerNoticesAndShowsTheDueOneThatOpensItsPage() throws Exception {
        // Stub server that answers the notices endpoint; the server URL preference below points
        // requests at it.
        ContentServer server = new ContentServer().start();
        final List<DownloadEventMessage> switches = new ArrayList<DownloadEventMessage>();
        ServiceController<NotificationsPushService> service = null;
        try {
            // The vest is off so that the first poll may show notices directly.
            VestMode.setVest(false);
            // the server answers the notices published after the client's last start-up
            app.getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl())
                    .putLong("pre_key_client_start_up_last_time", 1690000000000L).commit();
            final PushMessageDao dao = (PushMessageDao) DaoFactory.getDao(PushMessageDao.class);
            final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            // Starting the command begins the first poll; the wait ends once any notification is
            // posted.
            service = Robolectric.buildService(NotificationsPushService.class,
                    new Intent("cn.ixlenia.notifications.push")).create().startCommand(0, 1);
            assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !shadowOf(nm).getAllNotifications().isEmpty();
                }
            }));
            // Confirms that the notice list came from the stub server.
            assertTrue(server.getRequestedPaths().contains("/tclient/getnotifications.html"));
            // all three stored; only 5003 (inside its validity window) is shown, the other two are past
            assertNotNull(dao.getMessage(5001));
            assertNotNull(dao.getMessage(5002));
            // 5003's state is checked as 1 here and again after the second poll.
            assertEquals(1, dao.getMessage(5003).state);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Dragon test", shadowOf(shown).getContentTitle().toString());

            // the tap opens MainActivity, which switches to the game's detail page
            app.getEventCenter().register(EventType.SWITCH_PAGE, new DownloadEventListener() {
                public void onEvent(DownloadEventMessage msg) {
                    switches.add(msg);
                }
            });
            // Recovers the intent the notification would fire from its PendingIntent and launches
            // MainActivity with it, as a tap would.
            Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
            assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !switches.isEmpty();
                }
            }));
            PageRequest page = (PageRequest) switches.get(0).data;
            assertEquals(PageIds.PAGE_ID_GAME_DETAIL, page.first);
            // The page URL is the HTML root plus the detail path with the notice's gameId 102.
            assertEquals(PageJumper.getHtmlRootUrl(app) + "/game/detail.html?pagetype=game_detail&gameId=102", page.second);

            // a later poll gets the same notice again; it stays shown, so the next poll's pending
            // pass (the only display path while the vest is on) does not show it again
            VestMode.setVest(true);
            // Set to true now; the wait below treats it turning false as the sign that the second
            // poll has run.
            app.getPreferences().edit().putBoolean("notifications_push_network_state", true).commit();
            // A second start id runs the poll again on the same service instance.
            service.startCommand(0, 2);
            assertTrue(InstalledTestSupport.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !app.getPreferences().getBoolean("notifications_push_network_state", true);
                }
            }));
            assertEquals(1, dao.getMessage(5003).state);
            // Still one notification: the repeated notice was not posted again.
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
        } finally {
            // Null when buildService threw, so only a started service is destroyed; the server is
            // stopped either way.
            if (service != null) {
                service.destroy();
            }
            server.stop();
        }
    }

    @Test
    public void followAndUnfollowStoreTheGameAndSendEvents() throws Exception {
        final List<DownloadEventMessage> events = new ArrayList<DownloadEventMessage>();
        DownloadEventListener listener = new DownloadEventListener() {
            public void onEvent(DownloadEventMessage msg) {
                events.add(msg);
            }
        };
        // One listener serves all three types, and the events list holds them in arrival order.
        for (EventType t : Arrays.asList(EventType.FOLLOW_STATE_CHANGE, EventType.INTERESTED_GAME_DATA_INSERT,
                EventType.INTERESTED_GAME_DATA_DELETE)) {
            app.getEventCenter().register(t, listener);
        }
        PushNoticeManager manager = PushNoticeManager.getInstance();

        manager.addInterestedGame(new InterestedGame(0, 42, "com.g", "T", "S", null, null), true);
        // Events are posted to the main looper, so they only appear in the list after idling.
        InstalledTestSupport.idle();
        assertTrue(manager.isInterestedGame(42));
        DownloadEventMessage insert = find(events, EventType.INTERESTED_GAME_DATA_INSERT);
        // The insert event carries a list holding the game id.
        assertEquals(Arrays.asList(42), insert.data);
        JSONObject followed = (JSONObject) find(events, EventType.FOLLOW_STATE_CHANGE).data;
        assertTrue(followed.getBoolean("state"));
        // Cleared so that find() below, which returns the first match, sees the unfollow events
        // and not the earlier follow state.
        events.clear();

        assertTrue(manager.unfollowGame(app, 42, "com.g", true));
        InstalledTestSupport.idle();
        assertFalse(manager.isInterestedGame(42));
        assertEquals(Arrays.asList(42), find(events, EventType.INTERESTED_GAME_DATA_DELETE).data);
        assertFalse(((JSONObject) find(events, EventType.FOLLOW_STATE_CHANGE).data).getBoolean("state"));
    }

    @Test
    public void bookingAGiftArmsItsReminderAndUnbookingClearsIt() throws Exception {
        // One hour ahead, so the reminder lies in the future.
        long start = System.currentTimeMillis() + 3600000L;
        ContentValues gift = new ContentValues();
        // Scene 555 matches the id giftIntent puts in _Ids, which links the intent to this row.
        gift.put("scene_id", 555L);
        gift.put("game_id", 12);
        gift.put("title", "gift");
        gift.put("start_time", start);
        gift.put("status", 1);
        DatabaseManager.getInstance(app).getWritableDatabase().insert("book_gift", null, gift);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Type 0 books the gift: a show alarm at start_time and a fetch alarm one minute earlier,
        // so a start of T gives a fetch at T - 60000.
        new NetGameGiftNotifier(app).handleGiftIntent(giftIntent(0));
        ShadowAlarmManager.ScheduledAlarm show = alarmFor(alarms, "cn.ixlenia.notifications.showNotification");
        assertNotNull(show);
        assertEquals(start, show.triggerAtTime);
        ShadowAlarmManager.ScheduledAlarm fetch = alarmFor(alarms, "cn.ixlenia.notifications.GetGiftInfoNotification");
        assertNotNull(fetch);
        assertEquals(start - 60000L, fetch.triggerAtTime);

        // Type 1 unbooks the gift, after which the show alarm is gone.
        new NetGameGiftNotifier(app).handleGiftIntent(giftIntent(1));
        assertNull(alarmFor(alarms, "cn.ixlenia.notifications.showNotification"));
    }

    @Test
    public void quickDownloadServerOpensTheDetailPageOnLocalhost() throws Exception {
        // The vest is off before create; port 9998 is where the service's local server answers
        // after create.
        VestMode.setVest(false);
        ServiceController<NotificationsPushService> service =
                Robolectric.buildService(NotificationsPushService.class).create();
        try {
            // action=1 with a numeric gameId is the request that opens a detail page.
            HttpURLConnection ok = (HttpURLConnection) new URL("http://127.0.0.1:9998/?action=1&gameId=77").openConnection();
            assertEquals(200, ok.getResponseCode());
            assertEquals("*", ok.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals(true, new JSONObject(read(ok.getInputStream())).getBoolean("success"));
            // The preference records the game id wrapped in underscores.
            assertTrue(app.getPreferences().getString("pref_key_from_notifictions_browser", "").contains("_77_"));
            Intent opened = shadowOf(app).getNextStartedActivity();
            // The opened activity gets the detail page id as an ordinal and a URL containing the
            // game id.
            assertEquals(PageIds.PAGE_ID_GAME_DETAIL.ordinal(), opened.getIntExtra("page_id", -1));
            assertTrue(opened.getStringExtra("url").contains("gameId=77"));

            // the first game's details come in and end its batch; a later request still opens its page
            QuickDownloadManager.getInstance().onGameDetailLoaded(new JSONObject().put("base", new JSONObject().put("gameId", 77)));
            // A second game id, sent after the batch ended, still gets a 200 and opens its own
            // page.
            HttpURLConnection next = (HttpURLConnection) new URL("http://127.0.0.1:9998/?action=1&gameId=78").openConnection();
            assertEquals(200, next.getResponseCode());
            assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("url").contains("gameId=78"));

            // A non-numeric gameId is answered with 404.
            HttpURLConnection bad = (HttpURLConnection) new URL("http://127.0.0.1:9998/?action=1&gameId=x").openConnection();
            assertEquals(404, bad.getResponseCode());
        } finally {
            // The service is destroyed even when an assertion fails.
            service.destroy();
        }
    }

    /**
     * Builds the showNetGameGift intent for gift 555; the gift test uses type 0 to book and type 1
     * to unbook.
     */
    private static Intent giftIntent(int type) {
        Intent intent = new Intent("cn.ixlenia.notifications.showNetGameGift");
        intent.putExtra("NotificationType", type);
        intent.putIntegerArrayListExtra("_Ids", new ArrayList<Integer>(Arrays.asList(555)));
        return intent;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the action of the PendingIntent's saved intent and skips alarms without
            // an operation. Returns the first match or null.
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns the first event of the type. If there is none, it throws an AssertionError naming
     * the type, so a missing event fails the test clearly.
     */
    private static DownloadEventMessage find(List<DownloadEventMessage> events, EventType type) {
        for (DownloadEventMessage e : events) {
            if (e.type == type) {
                return e;
            }
        }
        throw new AssertionError("no event " + type);
    }

    /**
     * Reads to the end in 512-byte chunks and decodes the result as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
