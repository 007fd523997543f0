/*
 * Robolectric tests for the path that carries commands from the UI to the background process, and
 * for the preference binder. Sync codes posted from the app reach the background handler and turn
 * into broadcasts or activity launches. Commands sent while no DownloadService instance exists
 * only start the service. The preference service behaves the same whether it is called directly or
 * through a proxy over a forwarding binder. Each test starts from a reset database, a finished app
 * start-up and no DownloadService instance.
 */
package cn.ixlenia.download;

import static cn.ixlenia.download.DownloadTestSupport.await;
import static cn.ixlenia.download.DownloadTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.ipc.BackProcProxyStub;
import cn.ixlenia.module.ipc.BackgroundMessageHandler;
import cn.ixlenia.module.ipc.MessengerClient;
import cn.ixlenia.module.ipc.PreferenceService;
import cn.ixlenia.module.ipc.PreferenceServiceImpl;
import cn.ixlenia.system.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The commands the UI process sends to the background process, and the preference binder. */
@RunWith(RobolectricTestRunner.class)
public class IpcTest {

    private NineGameClientApplication app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        DownloadTestSupport.resetDatabase();
        app = (NineGameClientApplication) RuntimeEnvironment.getApplication();
        // Waits for start-up so that logging has its cache before any command runs.
        DownloadTestSupport.awaitAppInit(app);
        // Clears any instance a previous test left behind; the second test depends on it staying
        // null.
        DownloadService.instance = null;
    }

    /**
     * Scans every broadcast sent so far without consuming it and returns the first one with the
     * action, or null after the wait.
     */
    private Intent awaitBroadcast(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(i.getAction())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void syncCenterCodesReachTheBackgroundHandler() throws Exception {
        ArrayList<Integer> ids = new ArrayList<Integer>(Arrays.asList(4, 5));
        // The ids 4 and 5 are expected back unchanged in the _Ids extra, with NotificationType 1.
        app.getSyncCenter().sync(40001, ids);
        Intent gift = awaitBroadcast("cn.ixlenia.notifications.showNetGameGift");
        assertNotNull("40001 becomes the gift broadcast", gift);
        assertEquals(ids, gift.getIntegerArrayListExtra("_Ids"));
        assertEquals(1, gift.getIntExtra("NotificationType", -1));
        assertNotNull("the binder is connected too", MessengerClient.getRemoteService());

        // 20007 (GameDetailPage's install button) with a finished record opens the installer.
        File apk = new File(app.getFilesDir(), "done.apk");
        // Writes a real three-byte file so the record's filePath points at something that exists.
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[]{1, 2, 3});
        out.close();
        DownloadRecord done = new DownloadRecord();
        done.gameId = 3;
        done.pkgName = "cn.test.done";
        done.status = 3;
        done.filePath = apk.getAbsolutePath();
        // Drops earlier launches so the peek below can only see the one this message causes.
        shadowOf(app).clearNextStartedActivities();
        app.getPackageHandler().sendMessage(20007, done);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek does not consume the intent, so getNextStartedActivity below returns the
                // same one.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }));
        assertEquals(apk.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void commandsWithoutALiveServiceStartItAndAreDropped() throws Exception {
        // The handler is driven directly with the codes and bundles the UI process would send.
        BackgroundMessageHandler handler = new BackgroundMessageHandler(app);
        Bundle resume = new Bundle();
        resume.putInt("game_id", 1);
        resume.putString("pkg_name", "cn.test");
        resume.putString("json_object", "{}");
        // With no live service, this command only starts DownloadService. instance stays null, so
        // the command itself reaches no service.
        handler.onResult(20003, resume);
        assertNotNull(awaitStarted(DownloadService.class));
        assertNull(DownloadService.instance);

        Bundle install = new Bundle();
        install.putString("apkPath", "/sdcard/x.apk");
        install.putString("apkName", "Xgame");
        // The install command needs no service: it starts the installer for apkPath and shows a
        // toast naming apkName.
        handler.onResult(50001, install);
        assertEquals("/sdcard/x.apk", shadowOf(app).getNextStartedActivity().getData().getPath());
        // Idles so that the toast, posted to the main looper, is shown before it is read.
        DownloadTestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Xgame"));
    }

    @Test
    public void preferenceBinderRoundTripsThroughAProxy() throws Exception {
        final BackProcProxyStub stub = new PreferenceServiceImpl();
        // asInterface on the local stub returns the stub itself.
        assertSame(stub, BackProcProxyStub.asInterface(stub));
        // A plain Binder that forwards each transaction to the stub makes asInterface see a
        // non-local binder. The returned proxy therefore marshals every call through Parcels.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        PreferenceService proxy = BackProcProxyStub.asInterface(remote);
        assertTrue(proxy != stub);

        // Writes on the app side and reads through the proxy, then the reverse, showing that both
        // reach the same preferences.
        app.getPreferences().edit().putString("written_in_bg", "yes").commit();
        assertEquals("yes", proxy.getString("written_in_bg", null));
        proxy.putInt("count", 5);
        assertEquals(5, app.getPreferences().getInt("count", 0));
        // 1L << 40 (1099511627776) is outside the int range, so a value narrowed in transit would
        // fail this check.
        proxy.putLong("when", 1L << 40);
        assertEquals(1L << 40, proxy.getLong("when", 0));
        // An absent key returns the caller's default.
        assertTrue(proxy.getBoolean("absent", true));
        proxy.putFloat("ratio", 0.5f);
        assertEquals(0.5f, proxy.getFloat("ratio", 0f), 0f);
        // After the removal, the default comes back.
        proxy.removePreference("written_in_bg");
        assertEquals("gone", proxy.getString("written_in_bg", "gone"));
        // Cache strings use a separate pair of calls from the preferences.
        proxy.putCacheString("k", "cached");
        assertEquals("cached", proxy.getCacheString("k", null));
        assertTrue(proxy.commitChanges());
    }
}
