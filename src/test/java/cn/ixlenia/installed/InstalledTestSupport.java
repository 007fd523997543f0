/*
 * Resets the app's database and singletons between tests, binds the background IPC service to a
 * recording messenger, and drives the Robolectric main looper. reset must run before a test
 * touches any DAO or manager, because it clears the cached instances by reflection and then
 * reopens the database on the test's application. bindForeground returns a live list, which fills
 * as later idle or await calls deliver the service's messages.
 */
package cn.ixlenia.installed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.module.ipc.BackProcMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Fresh database and singletons per test, and a UI-side messenger that records IPC codes. */
final class InstalledTestSupport {

    private InstalledTestSupport() {
    }

    static void reset() throws Exception {
        setStatic(DatabaseManager.class, "instance", null);
        ((Map<?, ?>) getStatic(DaoFactory.class, "daos")).clear();
        setStatic(PushNoticeManager.class, "sInstance", null);
        setStatic(QuickDownloadManager.class, "instance", null);
        // The file is deleted after the instance is nulled and before getInstance runs, so the
        // reopen starts from a new file.
        RuntimeEnvironment.getApplication().deleteDatabase("ninegame.db");
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Binds BackProcMessenger with a foreground messenger; returns the list of received codes. */
    static List<Integer> bindForeground() {
        final List<Integer> codes = new ArrayList<Integer>();
        Messenger fore = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), BackProcMessenger.class);
        bind.putExtra("fore_messenger", fore);
        // The service is created and bound with the intent that carries the foreground messenger,
        // but it is never started.
        Robolectric.buildService(BackProcMessenger.class, bind).create().get().onBind(bind);
        idle();
        // Messages produced by the bind itself are drained by idle and then dropped, so the
        // returned list holds only codes sent after binding.
        codes.clear();
        return codes;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or about 5 s pass (background tasks). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // A hundred rounds with a 50 ms sleep give the roughly 5 s budget. The condition is
        // checked right after each idle, so a result posted back to the main looper is seen at
        // once. False means the time ran out.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * f.get(null) works here only because the field is static.
     */
    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
