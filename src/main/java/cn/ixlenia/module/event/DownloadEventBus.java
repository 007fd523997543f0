/*
 * Keeps listeners per event type in an EnumMap and hands each event to them as a
 * DownloadEventMessage. Every post, send and notify variant ends in the four-argument dispatch,
 * which either calls deliver at once or queues it on the main looper through mainHandler.
 * register, unregister and the list read in deliver share the object's lock.
 */
package cn.ixlenia.module.event;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

import cn.ixlenia.api.bridge.BrowserCallbackHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one event bus, handed out under the names its callers use (event bus, event center,
 * notification center, message center, dispatcher). Mode 1 delivers on the caller's thread; 2 and 3
 * deliver on the main thread.
 */
public class DownloadEventBus {
    /**
     * Any other mode, including 2 and 3, asks for delivery on the main thread.
     */
    private static final int MODE_SYNC = 1;

    private final Map<EventType, List<DownloadEventListener>> listeners =
            new EnumMap<EventType, List<DownloadEventListener>>(EventType.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A type's list is created on first use and never dropped; registering the same listener twice
     * for one type leaves a single entry.
     */
    public synchronized void register(EventType type, DownloadEventListener listener) {
        List<DownloadEventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<DownloadEventListener>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Takes the listener out of every type's list; emptied lists stay in the map.
     */
    public synchronized void unregister(DownloadEventListener listener) {
        for (List<DownloadEventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public synchronized void unregister(EventType type, DownloadEventListener listener) {
        List<DownloadEventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Defaults to mode 2, delivery on the main thread.
     */
    public void post(EventType type, Object data) {
        dispatch(type, data, 2);
    }

    public void post(EventType type, Object data, int mode) {
        dispatch(type, data, mode);
    }

    public void notifyEvent(EventType type, Object data, int mode) {
        dispatch(type, data, mode);
    }

    public void sendNotification(EventType type, Object data, int mode) {
        dispatch(type, data, mode);
    }

    public void send(EventType type, Object data, int mode) {
        dispatch(type, data, mode);
    }

    public void sendEvent(EventType type, Object data, int mode) {
        dispatch(type, data, mode);
    }

    /**
     * Sends the event to the listeners with the web page as its source; with mode 3 every open web
     * page is told of it too.
     */
    public void sendNotificationToWebView(EventType type, JSONObject data, int mode, WebView webView) {
        dispatch(type, data, mode, webView);
        // The web pages are told from the calling thread after dispatch returns, so with a posted
        // delivery they may hear of the event before the listeners do.
        if (mode == 3) {
            BrowserCallbackHelper.notifyWebViews(type, data);
        }
    }

    public void dispatch(EventType type, Object data, int mode) {
        dispatch(type, data, mode, null);
    }

    /** Like dispatch, with the sender named (listeners read it as {@code msg.source}). */
    public void dispatch(EventType type, Object data, int mode, Object source) {
        final DownloadEventMessage msg = new DownloadEventMessage(type, data, source);
        // On the main thread even modes 2 and 3 deliver at once, so the listeners have run before
        // dispatch returns.
        if (mode == MODE_SYNC || Looper.myLooper() == Looper.getMainLooper()) {
            deliver(msg);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(msg);
                }
            });
        }
    }

    private void deliver(DownloadEventMessage msg) {
        List<DownloadEventListener> targets;
        synchronized (this) {
            List<DownloadEventListener> list = listeners.get(msg.type);
            // An event of a type nobody registered for is dropped without notice.
            if (list == null) {
                return;
            }
            // The copy lets listeners run outside the lock, so one may register or unregister
            // during onEvent; such changes only count from the next event.
            targets = new ArrayList<DownloadEventListener>(list);
        }
        for (DownloadEventListener listener : targets) {
            listener.onEvent(msg);
        }
    }
}
