/*
 * Provides reflection and view-tree lookups for the main-screen tests, plus a listener that
 * records event payloads posted on the application's bus. fieldOfType and findViewOfType both
 * return the first match they reach. A test therefore depends on the order of fields or children
 * whenever more than one could match.
 */
package cn.ixlenia.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

/** Shared lookups for the main-screen tests. */
final class MainTestSupport {

    private MainTestSupport() {
    }

    /** The first field of obj's class (or a superclass) that holds a value of the given type. */
    static <T> T fieldOfType(Object obj, Class<T> type) throws Exception {
        // Walks from the concrete class up through its superclasses. A field whose type fits but
        // holds null is skipped. When nothing matches, it fails with an AssertionError instead of
        // returning null.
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
        // The search is depth first in child order and includes root itself. It returns null when
        // no view in the tree matches.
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

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Records the events of one type posted on the app's bus. */
    static final class Recorder implements DownloadEventListener {
        /**
         * Payloads are kept in arrival order, and tests compare the list's size to count posts.
         */
        final List<Object> data = new ArrayList<Object>();

        Recorder(EventType type) {
            // The listener registers in its constructor, so only events posted after construction
            // are recorded.
            NineGameClientApplication.getInstance().getEventBus().register(type, this);
        }

        @Override
        public void onEvent(DownloadEventMessage msg) {
            data.add(msg.data);
        }
    }
}
