/*
 * Base of the main screen's tabs: it holds the view, shared app objects and a main-thread Handler,
 * and gives empty lifecycle hooks for subclasses to fill. Messages carry a MessageType ordinal in
 * what; one with obj set is a request from a part and goes to this panel's handleMessage, one with
 * obj null is an answer copied to every part registered for that type. Registration happens in
 * obtainMessage(receiver, type) and lasts until removeHandler.
 */
package cn.ixlenia.biz.base.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.page.PageLifecycle;
import cn.ixlenia.biz.main.MessageType;
import cn.ixlenia.module.event.DownloadEventBus;

/**
 * A tab of the main screen (and the main screen itself): its view, the lifecycle the host
 * forwards, and messages between the tab and the parts on it.
 * <p>
 * A part asks for its data with {@code sendMessage(obtainMessage(part, type))}: the request goes to
 * this panel's {@link #handleMessage(Message)}, and the part is noted as the receiver of the type.
 * The answer, sent with {@code sendMessage(obtainMessage(type))}, goes to those parts only.
 * Data handed by the host goes to {@link #onEnter(Object)} the first time, {@link #onReturn(Object)}
 * afterwards.
 */
public class BasePanel {

    public final Context panelContext;
    public final NineGameClientApplication application;
    public DownloadEventBus eventCenter;
    public final PanelEnvironment environment;

    private final View view;
    /**
     * Maps an answer's what back to its type in deliver; by default index i is the type of ordinal
     * i, matching what obtainMessage puts in what.
     */
    private MessageType[] messageTypes = MessageType.values();
    /**
     * Receivers per type in registration order, without duplicates; every access holds this map's
     * own lock.
     */
    private final Map<MessageType, List<Object>> receivers = new EnumMap<MessageType, List<Object>>(MessageType.class);
    private final Handler handler;
    /**
     * Set on the first onData and never cleared; it decides onEnter versus onReturn.
     */
    private boolean entered;

    public BasePanel(Context context, int layoutRes) {
        this(context, LayoutInflater.from(context).inflate(layoutRes, null));
    }

    protected BasePanel(Context context, View view) {
        this.panelContext = context;
        this.application = NineGameClientApplication.getInstance();
        this.eventCenter = application.getEventBus();
        this.environment = new PanelEnvironment();
        this.view = view;
        // Bound to the main looper, so deliver and every handleMessage run on the main thread
        // whichever thread sends.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                deliver(msg);
            }
        };
    }

    public View getView() {
        return view;
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    // ---- lifecycle forwarded by the host ----

    /** Data from the host: the first time {@link #onEnter}, then {@link #onReturn}. */
    public void onData(Object data) {
        if (!entered) {
            entered = true;
            onEnter(data);
        } else {
            onReturn(data);
        }
    }

    /**
     * The data is not passed on; subclasses see only onReload.
     */
    public void onDataUpdate(Object data) {
        onReload();
    }

    public void onEnter(Object data) {
    }

    public void onReturn(Object data) {
    }

    public void onReload() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }

    /** @return true when the panel handled back itself */
    public boolean handleBack() {
        return false;
    }

    /** Back to the top of the panel: reset() scrolls a panel that keeps its own scroll view. */
    public void scrollToTop() {
        reset();
    }

    public void reset() {
    }

    // ---- messages ----

    public void setMessageTypes(MessageType[] types) {
        this.messageTypes = types;
    }

    /** An answer message of the type. */
    public Message obtainMessage(MessageType type) {
        // An answer: obj stays null so deliver fans it out; put nothing in obj, or it is taken as
        // a request.
        return handler.obtainMessage(type.ordinal());
    }

    /** A request of {@code receiver} for the type; the receiver gets the answers. */
    public Message obtainMessage(Object receiver, MessageType type) {
        synchronized (receivers) {
            List<Object> list = receivers.get(type);
            if (list == null) {
                list = new ArrayList<Object>();
                receivers.put(type, list);
            }
            // contains uses equals, so asking twice for one type registers the receiver once.
            if (!list.contains(receiver)) {
                list.add(receiver);
            }
        }
        Message msg = handler.obtainMessage(type.ordinal());
        msg.obj = receiver;
        return msg;
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void removeHandler(MessageType type, Object receiver) {
        synchronized (receivers) {
            List<Object> list = receivers.get(type);
            if (list != null) {
                list.remove(receiver);
            }
        }
    }

    void deliver(Message msg) {
        // A request carries its sender in obj and goes to this panel alone, not to the registered
        // receivers.
        if (msg.obj != null) {
            handleMessage(msg);
            return;
        }
        // Drops a what outside messageTypes, e.g. 7 when only 5 types are set.
        if (msg.what < 0 || msg.what >= messageTypes.length) {
            return;
        }
        List<Object> targets;
        synchronized (receivers) {
            List<Object> list = receivers.get(messageTypes[msg.what]);
            // A copy taken under the lock, so a receiver may register or unregister while the loop
            // below runs.
            targets = list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
        }
        for (Object target : targets) {
            // Only PageLifecycle receivers get answers; each gets its own copy, since the Looper
            // recycles msg once this dispatch returns.
            if (target instanceof PageLifecycle) {
                ((PageLifecycle) target).handleMessage(Message.obtain(msg));
            }
        }
    }

    /** A request of a part on this panel. */
    public void handleMessage(Message msg) {
    }
}
