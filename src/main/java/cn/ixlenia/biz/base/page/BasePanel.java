/*
 * The base of every page on the stack. The constructor inflates the layout and caches the context,
 * the app, its event bus and a ToastUtils under several alias fields. show and hide fix the order
 * of the lifecycle hooks, and bus events reach handleEvent.
 */
package cn.ixlenia.biz.base.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.ui.ToastUtils;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;

/**
 * A page the page stack shows over the main screen (or in a message box): its view inflated from
 * a layout, the data it was opened with, back handling and the app's events.
 * <p>
 * The stack calls {@link #show(Object)} when the page opens, {@link #hide()} when it closes,
 * {@link #onResume()}/{@link #onPause()} with the activity, and {@link #onBackPressed()} first
 * on back (true = handled, the page stays).
 * <p>
 * The app, the event bus and the context are reached under the several names the pages use.
 */
public class BasePanel implements DownloadEventListener {

    public final Context context;
    /** The same context, under the names the pages use. */
    public final Context activity;
    public final Context hostContext;

    public final NineGameClientApplication app;
    public final NineGameClientApplication host;
    public final NineGameClientApplication appUtil;

    /** The app's one event bus, under the names the pages use. */
    public final DownloadEventBus eventBus;
    public final DownloadEventBus eventCenter;
    public final DownloadEventBus pageDispatcher;
    public final DownloadEventBus eventDispatcher;
    public final DownloadEventBus dispatcher;
    public final DownloadEventBus pageHelper;

    public final ToastUtils toastView;

    public final View contentView;
    /**
     * PageManager.show reads this: only TYPE_NORMAL hides and pauses the page below.
     */
    public DisplayType displayType = DisplayType.TYPE_NORMAL;

    public BasePanel(Context context, int layoutRes) {
        this.context = context;
        this.activity = context;
        this.hostContext = context;
        this.app = NineGameClientApplication.getInstance();
        this.host = app;
        this.appUtil = app;
        DownloadEventBus bus = app.getEventBus();
        this.eventBus = bus;
        this.eventCenter = bus;
        this.pageDispatcher = bus;
        this.eventDispatcher = bus;
        this.dispatcher = bus;
        this.pageHelper = bus;
        this.toastView = new ToastUtils(context);
        // Inflated with no parent, so the root's layout_ attributes are dropped; PageManager
        // supplies MATCH_PARENT params when it adds the view.
        this.contentView = LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public View getView() {
        return contentView;
    }

    public View getRootView() {
        return contentView;
    }

    /**
     * findView and findViewById both search contentView only, not the activity's window.
     */
    public View findView(int id) {
        return contentView.findViewById(id);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    /** The page opens with the data of its request. */
    public void show(Object data) {
        // onParamsSet runs before onResume, so the data is in place when the page resumes.
        onParamsSet(data);
        onResume();
    }

    /** The page closes. */
    public void hide() {
        // onPause precedes onHide; PageManager.close calls hide after removing the view from its
        // container.
        onPause();
        onHide();
    }

    /** The data the page was opened with. */
    public void onParamsSet(Object params) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onHide() {
    }

    /** @return true when the page handled back itself and stays open */
    public boolean onBackPressed() {
        // Returning false lets PageManager close the page.
        return false;
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        // onEvent only forwards, so subclasses override handleEvent rather than onEvent.
        handleEvent(msg);
    }

    /** An event the page registered for. */
    public void handleEvent(DownloadEventMessage msg) {
    }
}
