/*
 * Runs MainActivity under Robolectric and feeds it intents and event bus posts as other parts of
 * the app would. The idle helper sleeps and drains the main looper in turn, so work from worker
 * threads and posted messages gets handled. The page test sends requests to pages and tabs from
 * three sources: PageJumper, a notification-style intent, and the application's notification
 * content intent. The install test posts PACKAGE_INSTALLED events built by the installed helper.
 * The version test points the request base URL at a local ContentServer and counts its
 * /upgrade.html hits.
 */
package cn.ixlenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.browser.GameDetailPage;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

import java.util.Collections;

/** MainActivity's own jobs: the requests sent to it by intent, and the check after an install. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This one package name serves for the download record, the installed-game info and the
     * launcher activity registered in the install test.
     */
    private static final String GAME = "com.example.starfleet";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is ready to receive
        // new intents.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Alternates 50 ms sleeps with draining the main looper until at least millis have passed in
     * real time. The loop always runs once, so idle(0) still sleeps 50 ms and drains once.
     */
    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void pageAndNotificationRequestsOpenTheirPagesAndStopTheMenuSwipe() throws Exception {
        PageJumper.openQuickDownloadPage(PageIds.PAGE_ID_GAME_DETAIL, "file:///detail.html?gameId=101");
        // PageJumper's request is caught as the application's next started activity and delivered
        // as a new intent to the running activity.
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        idle(100);
        assertTrue(activity.pageManager.getTopPage() instanceof GameDetailPage);
        // While a page is open, the sliding menu's swipe is off. Going back closes the page and
        // turns the swipe on again.
        assertFalse(activity.slidingMenu.isSlidingEnabled());

        activity.onBackPressed();
        idle(100);
        assertNull(activity.pageManager.getTopPage());
        assertTrue(activity.slidingMenu.isSlidingEnabled());

        // The extras carry the request, the page URL and a notification id, which the activity
        // saves in preferences under the keys checked below.
        Intent fromNotification = new Intent(activity, MainActivity.class)
                .putExtra("request", "notifictions_jump_to_page")
                .putExtra("url", "file:///detail.html?pagetype=01&gameId=101")
                .putExtra("notificationId", 42);
        controller.newIntent(fromNotification);
        // The notification path is given a longer wait than the direct page request before the
        // page is checked.
        idle(1500);
        assertTrue(activity.pageManager.getTopPage() instanceof GameDetailPage);
        assertEquals(42, activity.appEnv.getPreferences().getInt("pref_key_from_notifictions_id", 0));
        assertTrue(activity.appEnv.getPreferences().getBoolean("pref_key_from_notifictions_detail", false));

        // A download notification's tap shows the my-games tab.
        assertFalse(activity.mainPageHost.isMyGamesTabShown());
        // The saved intent is taken out of the notification's PendingIntent shadow and delivered
        // as if the notification had been tapped.
        controller.newIntent(shadowOf(NineGameClientApplication.getInstance().getNotificationContentIntent())
                .getSavedIntent());
        idle(100);
        assertTrue(activity.mainPageHost.isMyGamesTabShown());
    }

    @Test
    public void installedGameOpensOnceWhenItMatchesItsDownloadElseAfterAsking() throws Exception {
        // Registers a launcher activity for GAME with the shadow package manager, so that the
        // game's launch intent can resolve and start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = GAME;
        resolve.activityInfo.name = GAME + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, resolve);

        // With matching extras the game starts at once and exactly once, since the next started
        // activity afterwards is null.
        installed("{\"gameId\":\"101\"}", "{\"gameId\":\"101\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME, started.getComponent().getPackageName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With differing gameIds nothing starts until the positive button of the prompt is
        // clicked.
        installed("{\"gameId\":\"101\"}", "{\"gameId\":\"999\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void versionIsCheckedAgainWhenTheNetworkComesBack() throws Exception {
        ContentServer server = new ContentServer().start();
        try {
            // commit() rather than apply() makes the write complete before idling starts.
            activity.appEnv.getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
            idle(2500); // the check at start (VersionCheckTask polls every 2 s)
            // This baseline is taken after the start-up check, so the final count only reflects
            // what the network events cause.
            int checks = Collections.frequency(server.getRequestedPaths(), "/upgrade.html");
            DownloadEventBus bus = NineGameClientApplication.getInstance().getEventBus();
            // Unavailable, then WIFI twice, must add exactly one check. Coming back online
            // triggers a check, and the repeated WIFI adds none.
            bus.post(EventType.NETWORK_STATE_CHANGED, NetworkInfo.UNAVAILABLE.ordinal(), 1);
            bus.post(EventType.NETWORK_STATE_CHANGED, NetworkInfo.WIFI.ordinal(), 1);
            bus.post(EventType.NETWORK_STATE_CHANGED, NetworkInfo.WIFI.ordinal(), 1);
            idle(1500);
            assertEquals(checks + 1, Collections.frequency(server.getRequestedPaths(), "/upgrade.html"));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a download record and installed-game info for GAME with the given extraInfo JSON. It
     * posts them in one Bundle as PACKAGE_INSTALLED with mode 1, then idles 300 ms so that the
     * activity can react.
     */
    private void installed(String recordExtra, String installedExtra) throws InterruptedException {
        DownloadRecord record = new DownloadRecord();
        record.pkgName = GAME;
        record.extraInfo = recordExtra;
        InstalledGameInfo info = new InstalledGameInfo();
        info.packageName = GAME;
        info.extraInfo = installedExtra;
        Bundle data = new Bundle();
        data.putParcelable("download_record", record);
        data.putParcelable("installed_game_info", info);
        NineGameClientApplication.getInstance().getEventBus().post(EventType.PACKAGE_INSTALLED, data, 1);
        idle(300);
    }
}
