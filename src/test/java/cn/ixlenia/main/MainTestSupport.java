package cn.ixlenia.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

/** Shared lookups for the main-screen tests. */
final class MainTestSupport {

    private MainTestSupport() {
    }

    /** The first field of obj's class (or a superclass) that holds a value of the given type. */
    static <T> T fieldOfType(Object obj, Class<T> type) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (type.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(obj);
                    if (value != null) {
                        return type.cast(value);
                    }
                }
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + obj.getClass());
    }

    /** The first view of the given class under root. */
    static <T extends View> T findViewOfType(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A fresh database on this test's application (the DAOs are singletons). */
    static void freshDatabase() throws Exception {
        Field db = DatabaseManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        Field daos = DaoFactory.class.getDeclaredField("daos");
        daos.setAccessible(true);
        ((Map<?, ?>) daos.get(null)).clear();
        RuntimeEnvironment.getApplication().deleteDatabase("ninegame.db");
    }

    /** What a page does: {@code NineGameClient.invoke(json)} on its tab's JS interface. */
    static void invokeAsPage(BrowserTab tab, String method, JSONObject args) throws Exception {
        NineGameClientJSBridge client = (NineGameClientJSBridge) shadowOf(tab)
                .getJavascriptInterface(BrowserTab.JS_INTERFACE_NAME);
        client.invoke(new JSONObject().put("clz", "NineGameClient").put("method", method)
                .put("args", args).toString());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or about 5 s pass. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        return condition.call();
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Records the events of one type posted on the app's bus. */
    static final class Recorder implements DownloadEventListener {
        final List<Object> data = new ArrayList<Object>();

        Recorder(EventType type) {
            NineGameClientApplication.getInstance().getEventBus().register(type, this);
        }

        @Override
        public void onEvent(DownloadEventMessage msg) {
            data.add(msg.data);
        }
    }
}
