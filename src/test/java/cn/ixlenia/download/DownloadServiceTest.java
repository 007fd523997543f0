/*
 * Runs real downloads end to end. PageNavigator sends the request from the UI side, and the
 * DownloadService intent this starts is taken from the shadow application and fed to a
 * Robolectric-built service. The service fetches from DownloadTestSupport.FileServer. One Events
 * recorder listens to every event type, so tests await events by type. On the slow path, a test
 * acts once the file reaches GATE_AT bytes, and server.gate.countDown() releases the rest. Stored
 * records are read through GameDao, where the tests pair status 3 with completion, 2 with pause, 8
 * with pending and 4 with error.
 */
package cn.ixlenia.download;

import static cn.ixlenia.download.DownloadTestSupport.BODY;
import static cn.ixlenia.download.DownloadTestSupport.GATE_AT;
import static cn.ixlenia.download.DownloadTestSupport.SIZE;
import static cn.ixlenia.download.DownloadTestSupport.await;
import static cn.ixlenia.download.DownloadTestSupport.awaitStarted;
import static cn.ixlenia.download.DownloadTestSupport.game;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.pojo.DownloadEventData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.download.PageNavigator;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.system.service.DownloadService;
import cn.ixlenia.system.service.UpgradeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Downloads from the UI side (PageNavigator, MessengerClient, the background process's handler)
 * through DownloadService from a local HTTP server, and the service's pause, resume, cancel and
 * error rules, and the sliding menu's space manager over the downloaded files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * One package for every test; records are looked up by game id and this package.
     */
    private static final String PKG = "cn.test.game";
    private NineGameClientApplication app;
    private DownloadTestSupport.FileServer server;
    private final DownloadTestSupport.Events events = new DownloadTestSupport.Events();
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // Resetting the database keeps records of other tests, such as game 13, out of this one.
        DownloadTestSupport.resetDatabase();
        app = (NineGameClientApplication) RuntimeEnvironment.getApplication();
        // Listeners are registered only after the app's init has finished.
        DownloadTestSupport.awaitAppInit(app);
        server = new DownloadTestSupport.FileServer();
        for (EventType t : EventType.values()) {
            app.getEventBus().register(t, events);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // Null when the test never called startFromUi, as in the upgrade test.
        if (service != null) {
            service.destroy();
        }
    }

    /** Sends code 20001 from the UI side and runs DownloadService with the intent it starts. */
    private void startFromUi(int gameId, String path) throws Exception {
        PageNavigator.navigate(game(gameId, PKG, server.url(path)), false);
        Intent started = awaitStarted(DownloadService.class);
        assertNotNull("20001 starts DownloadService", started);
        service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private static GameDao dao() {
        return DaoFactory.getDao(GameDao.class);
    }

    /**
     * The >= comparison also succeeds when the file has already passed the length by the time it
     * is polled.
     */
    private Callable<Boolean> fileReaches(final File file, final long length) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() >= length;
            }
        };
    }

    @Test
    public void downloadStartedFromUiCompletesAndReportsProgress() throws Exception {
        startFromUi(7, "/game.apk");
        assertTrue("completion reaches the UI", await(events.has(EventType.DOWNLOAD_EVENT_COMPLETE)));

        // A complete record has status 3, all SIZE bytes, and a file identical to BODY.
        DownloadRecord stored = dao().getDownloadRecord(7, PKG);
        assertEquals(3, stored.status);
        assertEquals(SIZE, stored.downloadedBytes);
        assertArrayEquals(BODY, Files.readAllBytes(new File(stored.filePath).toPath()));

        DownloadEventData progress = (DownloadEventData) events.first(EventType.DOWNLOAD_EVENT_PROGRESS_UPDATE).data;
        assertEquals(SIZE, progress.totalBytes);
        assertEquals(SIZE, progress.downloadedBytes);
        assertNotNull(events.first(EventType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK));

        // auto_install is on by default: the installer opens on the downloaded file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(stored.filePath, install.getData().getPath());
    }

    @Test
    public void pauseThenResumeContinuesAfterTheBytesOnDisk() throws Exception {
        startFromUi(8, "/slow.apk");
        final DownloadRecord record = dao().getDownloadRecord(8, PKG);
        File file = new File(record.filePath);
        // The slow path holds the transfer after GATE_AT bytes until the gate opens, so the pause
        // lands in the middle of the download.
        assertTrue(await(fileReaches(file, GATE_AT)));

        PageNavigator.pauseDownload(8, PKG, true);
        assertTrue("pause reaches the UI", await(events.has(EventType.DOWNLOAD_EVENT_PAUSE)));
        // The gate opens only after the pause event, and the record must then stay at 2 without
        // completing.
        server.gate.countDown();
        assertEquals(2, dao().getDownloadRecord(8, PKG).status);
        assertFalse(events.has(EventType.DOWNLOAD_EVENT_COMPLETE).call());

        PageNavigator.resumeDownload(8, PKG);
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_RESUME)));
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_COMPLETE)));
        assertEquals(3, dao().getDownloadRecord(8, PKG).status);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The last Range header must be "bytes=N-" with N at least 1, for example "bytes=4096-". A
        // "bytes=0-" would mean the download restarted from zero.
        String lastRange = server.ranges.get(server.ranges.size() - 1);
        assertTrue("resume asks for the rest only: " + lastRange, lastRange.matches("bytes=[1-9]\\d*-"));
    }

    @Test
    public void cancelDeletesFileAndRecord() throws Exception {
        startFromUi(9, "/slow.apk");
        DownloadRecord record = dao().getDownloadRecord(9, PKG);
        File file = new File(record.filePath);
        assertTrue(await(fileReaches(file, GATE_AT)));

        // cancelTask is called directly on the service's static instance while the transfer is
        // held, and the gate is then released.
        DownloadService.instance.cancelTask(record);
        server.gate.countDown();
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_CANCEL)));
        // Gives removal of the file and the record time after the cancel event.
        Thread.sleep(300);
        assertFalse(file.exists());
        assertNull(dao().getDownloadRecord(9, PKG));
        assertNull(events.first(EventType.DOWNLOAD_EVENT_COMPLETE));
    }

    @Test
    public void autoStopMarksPendingAndResumeAllFinishes() throws Exception {
        startFromUi(10, "/slow.apk");
        File file = new File(dao().getDownloadRecord(10, PKG).filePath);
        assertTrue(await(fileReaches(file, GATE_AT)));

        // This call leaves the task pending with status 8 rather than paused, and resumeAll picks
        // pending tasks up again.
        DownloadService.instance.pauseAll(false, true);
        server.gate.countDown();
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_PENDING)));
        assertEquals(8, dao().getDownloadRecord(10, PKG).status);

        DownloadService.instance.resumeAll();
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_COMPLETE)));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverErrorsAreStoredWithTheirReason() throws Exception {
        // The missing path must end in status 4 with result code 201.
        startFromUi(11, "/missing.apk");
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_ERROR)));
        DownloadRecord missing = dao().getDownloadRecord(11, PKG);
        assertEquals(4, missing.status);
        assertEquals("wrong status code", 201, missing.resultCode);

        // The second case starts the existing service instance directly with a hand-built record
        // and startId 3. The empty body is stored with result code 301.
        Intent start = new Intent(app, DownloadService.class);
        DownloadRecord empty = new DownloadRecord();
        empty.gameId = 12;
        empty.pkgName = PKG;
        empty.gameName = "Empty";
        empty.downloadUrl = server.url("/empty.apk");
        start.putExtra("downloadRecord", empty);
        DownloadService.instance.onStartCommand(start, 0, 3);
        // No event is awaited here. The record is polled until its status reaches 4.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadRecord r = dao().getDownloadRecord(12, PKG);
                return r != null && r.status == 4;
            }
        }));
        assertEquals("zero content length", 301, dao().getDownloadRecord(12, PKG).resultCode);
    }

    @Test
    public void upgradeServiceDownloadsTheNewApkAndOpensTheInstaller() throws Exception {
        // UpgradeService takes its URL from the "appUrl" extra. Success shows as a started
        // installer activity whose file equals BODY.
        Intent start = new Intent(app, UpgradeService.class).putExtra("appUrl", server.url("/new.apk"));
        ServiceController<UpgradeService> upgrade =
                Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(BODY, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        upgrade.destroy();
    }

    @Test
    public void spaceManagerListsTheFinishedDownloadAndItsDeleteCancelsIt() throws Exception {
        startFromUi(13, "/game.apk");
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_COMPLETE)));
        File file = new File(dao().getDownloadRecord(13, PKG).filePath);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the menu's packet manager item opens the space manager page, and idling lets it
        // build.
        activity.getWindow().getDecorView().findViewById(R.id.packet_manager_lv).performClick();
        DownloadTestSupport.idle();
        BasePanel page = PageManager.getCurrent().getTopPage();
        assertEquals(View.VISIBLE, page.findView(R.id.sdcard_info).getVisibility());
        // The row reads as the game name, two spaces, and then the size formatted for display.
        assertEquals("Game 13  " + Formatter.formatFileSize(app, SIZE), ((TextView) page.findView(R.id.tvItemText)).getText().toString());

        // Remove cancels like cancelTask does: the event fires, the file and record go, and the
        // empty view shows.
        page.findView(R.id.btnItemRemove).performClick();
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_CANCEL)));
        assertFalse(file.exists());
        assertNull(dao().getDownloadRecord(13, PKG));
        assertEquals(View.VISIBLE, page.findView(R.id.tvEmpty).getVisibility());
    }

    /** The auto-install switch of the settings page, opened from the menu. */
    private static CheckBox autoInstallSwitch(View decor) {
        decor.findViewById(R.id.bottom_setting).performClick();
        DownloadTestSupport.idle();
        return (CheckBox) PageManager.getCurrent().getTopPage().getView().findViewWithTag("auto_install");
    }

    @Test
    public void autoInstallTurnedOffInSettingsLeavesTheFinishedDownloadToItsNotice() throws Exception {
        View decor = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        DownloadTestSupport.idle();
        CheckBox autoInstall = autoInstallSwitch(decor);
        assertTrue("on by default, as DownloadService reads it", autoInstall.isChecked());
        autoInstall.performClick();
        // Going back closes settings, so the next call opens a fresh page.
        PageManager.getCurrent().onBackPressed();
        assertFalse("reopened, the page shows the saved value", autoInstallSwitch(decor).isChecked());

        // Clearing the started activities makes the assertNull below see only what happens after
        // this point.
        shadowOf(app).clearNextStartedActivities();
        startFromUi(13, "/game.apk");
        assertTrue(await(events.has(EventType.DOWNLOAD_EVENT_COMPLETE)));
        boolean tapToInstall = false;
        for (Notification n : shadowOf(app.getNotificationManager()).getAllNotifications()) {
            // A notification whose ticker ends with the completion suffix is the one offering the
            // install by tap.
            tapToInstall |= String.valueOf(n.tickerText).endsWith(" 下载完成");
        }
        assertTrue("the download's notice offers the install", tapToInstall);
        assertNull("no installer opens by itself", shadowOf(app).getNextStartedActivity());
    }
}
