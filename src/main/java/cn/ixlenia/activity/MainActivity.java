/*
 * Builds the launcher screen from one root frame. The frame stacks the main page host, a top-right
 * title slot and a page layer run by a PageManager, and the activity then wires the sliding menu
 * and registers with the download event bus. Every intent, at creation and in onNewIntent, goes
 * through handleRequest, which turns it into a page switch, an event post or a background task.
 * Bus events come back through onEvent. After each page push or pop, onPageChanged must run so
 * that currentPage and the menu's swipe setting match the top page. Lifecycle calls are forwarded
 * to the main page host and the page manager.
 */
package cn.ixlenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.browser.MainPageHost;
import cn.ixlenia.biz.browser.RecommendDialog;
import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.biz.slidingmenu.SlidingMenu;
import cn.ixlenia.biz.slidingmenu.SlidingMenuController;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.system.service.UpgradeService;

/**
 * The launcher: the main screen with its sliding menu, the pages opened over it, and the requests
 * other parts of the app send it by intent.
 */
public class MainActivity extends Activity implements DownloadEventListener {

    /** Set once the main screen is up; web pages wait for it. */
    public static volatile boolean isReady;
    /**
     * Delay in milliseconds before StartupCheck first runs, and between each of its later polls.
     */
    static final long STARTUP_CHECK_MILLIS = 500;

    /**
     * Set true as the last step of onCreate, just before isReady; volatile so that a read from
     * another thread sees the write.
     */
    volatile boolean initFinished;
    NineGameClientApplication appEnv;
    DownloadEventBus eventCenter;
    SlidingMenuController menuController;
    SlidingMenu slidingMenu;
    MainPageHost mainPageHost;
    PageManager pageManager;
    /**
     * Starts as the main page host and changes only in onPageChanged, which sets it to the top
     * page or back to the host when the stack is empty.
     */
    Object currentPage;
    TitleBar titleBar;
    ProgressDialog loadingDialog;
    /**
     * Network state from the previous NETWORK_STATE_CHANGED event. It starts true, so a first
     * event that is already online does not count as the network coming back.
     */
    boolean wasOnline = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appEnv = NineGameClientApplication.getInstance();
        eventCenter = appEnv.getEventCenter();

        FrameLayout root = new FrameLayout(this);
        FrameLayout rightSlot = new FrameLayout(this);
        titleBar = new TitleBar(rightSlot);
        mainPageHost = new MainPageHost(this, false);
        currentPage = mainPageHost;
        root.addView(mainPageHost.getView());
        // Wrap-content at the top right: the slot covers only the corner of the main host that
        // TitleBar fills.
        root.addView(rightSlot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        // Added last, so pages opened through pageManager draw over both the main host and the
        // title slot.
        FrameLayout pageLayer = new FrameLayout(this);
        root.addView(pageLayer);
        setContentView(root);
        // Must exist before handleRequest and the event registrations, because both can lead to
        // onPageChanged, which reads it.
        pageManager = new PageManager(this, pageLayer);

        menuController = new SlidingMenuController();
        slidingMenu = menuController.createSlidingMenu(this);
        slidingMenu.setOnMenuStateChangedListener(new SlidingMenuCallback(this, slidingMenu));

        // Registered before handleRequest runs, so the SWITCH_PAGE events sent for the launch
        // intent can already reach onEvent.
        eventCenter.register(EventType.TOGGLE_SLIDING_MENU, this);
        eventCenter.register(EventType.SLIDING_MENU_REBOUND, this);
        eventCenter.register(EventType.HAS_NEW_VERSION, this);
        eventCenter.register(EventType.SHOW_UPGRADE_MESSAGE_BOX, this);
        eventCenter.register(EventType.PACKAGE_INSTALLED, this);
        eventCenter.register(EventType.NETWORK_STATE_CHANGED, this);
        eventCenter.register(EventType.QUICK_DOWNLOAD_SET_DOWNLOAD_JSONOBJECT, this);
        eventCenter.register(EventType.SWITCH_PAGE, this);
        eventCenter.register(EventType.POP_PAGE, this);

        handleRequest(getIntent());
        BackgroundExecutor.execute(new VersionCheckTask(this));
        // First poll runs after STARTUP_CHECK_MILLIS; StartupCheck posts itself again until it can
        // act.
        BackgroundExecutor.postDelayed(new StartupCheck(this), STARTUP_CHECK_MILLIS);
        initFinished = true;
        // Set only after the views, page manager and registrations exist, so anything waiting on
        // it finds the screen complete.
        isReady = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this request rather than
        // the launch one.
        setIntent(intent);
        handleRequest(intent);
    }

    /** The requests PageJumper and the notifications send by intent. */
    void handleRequest(Intent intent) {
        if (intent == null) {
            return;
        }
        // The request extra picks the branch. An intent with an unknown or missing request falls
        // through to the data-URI branch at the end.
        String request = intent.getStringExtra("request");
        if ("request_jump_to_page".equals(request)) {
            // A page_type takes precedence over a page_id when both are present.
            String pageType = intent.getStringExtra("page_type");
            if (pageType != null) {
                JSONObject params = null;
                try {
                    String text = intent.getStringExtra("params");
                    // Malformed params text is logged, params stays null, and the switch still
                    // happens without params.
                    params = text == null ? null : new JSONObject(text);
                } catch (JSONException e) {
                    Logger.printError(e);
                }
                BusinessUtil.switchToPage(pageType, params, null);
            } else if (intent.hasExtra("page_id")) {
                // page_id is an ordinal into PageIds.values(): for example, 2 picks the third
                // constant.
                PageIds page = PageIds.values()[intent.getIntExtra("page_id", 0)];
                eventCenter.sendEvent(EventType.SWITCH_PAGE,
                        new PageRequest(page, intent.getStringExtra("url")), 3);
            }
        } else if ("request_jump_to_my_games_download".equals(request)) {
            eventCenter.post(EventType.JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE, null, 3);
        } else if ("request_show_dialog".equals(request)) {
            Bundle extra = intent.getBundleExtra("extra_bundle");
            // dialog_id is also an ordinal, and it travels with the extra bundle through the same
            // SWITCH_PAGE path as page_id.
            eventCenter.sendEvent(EventType.SWITCH_PAGE,
                    new PageRequest(PageIds.values()[intent.getIntExtra("dialog_id", 0)], extra), 3);
        } else if ("notifictions_jump_to_page".equals(request) && intent.getStringExtra("url") != null) {
            // The server's targets are relative to the html root, as in BusinessUtil.switchToPage.
            String url = intent.getStringExtra("url");
            // A path beginning with "/" gets the html root prefixed, so "/a.html" becomes root +
            // "/a.html", and a full URL is kept as is. A missing notificationId gives 0 and a
            // missing alarmType gives -1.
            BackgroundExecutor.execute(new NotificationPageTask(this, intent.getIntExtra("notificationId", 0),
                    url.startsWith("/") ? PageJumper.getHtmlRootUrl(this) + url : url,
                    intent.getIntExtra("alarmType", -1)));
        } else if (intent.getData() != null) {
            // Last resort for any intent that carries a data URI, including a notification request
            // that has no url extra.
            BackgroundExecutor.execute(new SwitchPageFromUrlTask(this, intent.getDataString()));
        }
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        switch (msg.type) {
        case TOGGLE_SLIDING_MENU:
            // Opens the menu if it is closed and closes it if it is open.
            if (menuController.isMenuOpen()) {
                menuController.closeMenu();
            } else {
                menuController.showMenu();
            }
            break;
        case SLIDING_MENU_REBOUND:
            // Drops the top page, then refreshes currentPage and swiping for whatever is now on
            // top.
            pageManager.closeTop();
            onPageChanged();
            break;
        case HAS_NEW_VERSION:
            menuController.refreshUpdateState();
            break;
        case SHOW_UPGRADE_MESSAGE_BOX:
            showUpgradeMessageBox((JSONObject) msg.data);
            break;
        case PACKAGE_INSTALLED:
            // The bundle must hold both parcelables. If either is missing nothing happens, and no
            // loading dialog is shown.
            Bundle data = (Bundle) msg.data;
            DownloadRecord record = data.getParcelable("download_record");
            InstalledGameInfo info = data.getParcelable("installed_game_info");
            if (record != null && info != null) {
                // The loading dialog is shown before the background check starts, so it covers the
                // whole check.
                showLoading();
                BackgroundExecutor.execute(new InstalledCheckTask(this, true, true, info, record));
            }
            break;
        case QUICK_DOWNLOAD_SET_DOWNLOAD_JSONOBJECT:
            // A quick-download game's detail page has its data: the quick download starts.
            QuickDownloadManager.getInstance().onGameDetailLoaded((JSONObject) msg.data);
            break;
        case NETWORK_STATE_CHANGED:
            // The network came back: the version check at start may have found none.
            boolean online = ((Integer) msg.data) != NetworkInfo.UNAVAILABLE.ordinal();
            if (online && !wasOnline) {
                BackgroundExecutor.execute(new EnableTask(this));
            }
            wasOnline = online;
            break;
        case SWITCH_PAGE:
        case POP_PAGE:
            // Both a push and a pop change the top page, so both refresh currentPage and swiping.
            onPageChanged();
            break;
        default:
            break;
        }
    }

    /**
     * Once the start-up checks are done, shows the first-run recommendations that were stored, once.
     */
    void showRecommendations() {
        SharedPreferences prefs = appEnv.getPrefs();
        // Shows the dialog only when data is stored and the flag is not set yet.
        if (!prefs.getBoolean("recommend_is_showed", false)
                && prefs.getString("recommend_jsonarray_data", null) != null) {
            // The flag is committed before the dialog opens, so even a later call never shows the
            // recommendations twice.
            prefs.edit().putBoolean("recommend_is_showed", true).commit();
            pageManager.show(new RecommendDialog(this), null);
        }
    }

    /**
     * Waits for the application's start-up check, then opens the quick downloads it found (in a
     * quick-download build) or shows the recommendations.
     */
    static class StartupCheck implements Runnable {
        final MainActivity activity;

        StartupCheck(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // A finishing activity stops the polling: nothing is posted again.
            if (activity.isFinishing()) {
                return;
            }
            // In a build whose is_quick_download string is "true" (any case), a finished check
            // flushes the pending quick downloads on another worker, and the recommendations are
            // never shown.
            if (activity.appEnv.isStartupCheckDone()
                    && "true".equalsIgnoreCase(activity.getString(R.string.is_quick_download))) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        QuickDownloadManager.getInstance().flushPending();
                    }
                });
            } else if (activity.appEnv.isStartupCheckDone() && activity.appEnv.isRecommendDataReady()) {
                activity.showRecommendations();
            } else {
                // Polls again with the same instance, for example at 500, 1000 and 1500 ms, until
                // the check and its data are ready or the activity is finishing.
                BackgroundExecutor.postDelayed(this, STARTUP_CHECK_MILLIS);
            }
        }
    }

    /** The page on top changed: the menu swipes only where that page allows it. */
    void onPageChanged() {
        // With nothing on the page stack, the main page host counts as the current page.
        Object top = pageManager.getTopPage();
        currentPage = top != null ? top : mainPageHost;
        slidingMenu.setSlidingEnabled(isSlidingAllowed(this, currentPage.getClass()));
    }

    /** The prompt for a new version; confirming downloads it with UpgradeService. */
    void showUpgradeMessageBox(final JSONObject versionInfo) {
        // A missing desc shows an empty message. The cancel button has no listener and only closes
        // the prompt.
        new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade_title)
                .setMessage(versionInfo.optString("desc"))
                .setPositiveButton(R.string.upgrade_confirm, new UpgradeConfirmListener(this, versionInfo))
                .setNegativeButton(R.string.upgrade_cancel, null)
                .show();
    }

    void startUpgrade(JSONObject versionInfo) {
        Intent intent = new Intent(this, UpgradeService.class);
        // A version record without url puts a null appUrl extra into the service intent.
        intent.putExtra("appUrl", versionInfo.optString("url", null));
        startService(intent);
    }

    void showLoading() {
        // A single ProgressDialog is created on first use and reused for every later call.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.show();
    }

    void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    /** The installed package does not match the download: the user decides whether to open it. */
    static void showInstallMismatchDialog(MainActivity activity, InstallMismatchListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.install_mismatch_message)
                .setPositiveButton(R.string.install_mismatch_open, listener)
                .setNegativeButton(R.string.upgrade_cancel, null)
                .show();
    }

    /** Opens the game that the download record installed. */
    static void openInstalledGame(MainActivity activity, DownloadRecord record) {
        // The launch intent is null when the package has no launcher activity or is not installed,
        // and then nothing opens.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(record.pkgName);
        if (launch != null) {
            activity.startActivity(launch);
        }
    }

    /** The sliding menu swipes over the main screen only, not over pages opened on it. */
    static boolean isSlidingAllowed(MainActivity activity, Class<?> pageClass) {
        // Compares exact classes, so only the main page host itself enables swiping.
        return pageClass == MainPageHost.class;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open menu closes first, then the top page, then the main
        // host's own history, and only then the default action that finishes the activity.
        if (menuController.isMenuOpen()) {
            menuController.closeMenu();
        } else if (pageManager.onBackPressed()) {
            onPageChanged();
        } else if (!mainPageHost.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mainPageHost.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainPageHost.onResume();
        pageManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainPageHost.onPause();
        pageManager.onPause();
        // The application's cache is flushed on every pause, not only when the activity is
        // destroyed.
        appEnv.flushCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mainPageHost.onStop();
    }

    @Override
    protected void onDestroy() {
        // isReady is cleared first, so waiting web pages stop treating the screen as up before the
        // parts are torn down.
        isReady = false;
        // Unregistered before the page manager and host are destroyed, so no bus event reaches
        // onEvent after teardown.
        eventCenter.unregister(this);
        pageManager.onDestroy();
        mainPageHost.onDestroy();
        super.onDestroy();
    }

    /** The header's right-hand slot, into which the current tab may put a view. */
    public static class TitleBar {
        final ViewGroup rightSlot;

        TitleBar(ViewGroup rightSlot) {
            this.rightSlot = rightSlot;
        }

        public void setRightView(View view) {
            // A view with a parent cannot be added to another group, so it is first detached from
            // wherever it was.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The slot holds only one view at a time; setting a new view removes the previous one.
            rightSlot.removeAllViews();
            rightSlot.addView(view);
        }
    }

    /** Confirms the upgrade prompt. */
    static class UpgradeConfirmListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        /**
         * The version record shown in the prompt; the same record is passed to startUpgrade when
         * the user confirms.
         */
        final JSONObject versionInfo;

        UpgradeConfirmListener(MainActivity activity, JSONObject versionInfo) {
            this.activity = activity;
            this.versionInfo = versionInfo;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startUpgrade(versionInfo);
        }
    }
}
