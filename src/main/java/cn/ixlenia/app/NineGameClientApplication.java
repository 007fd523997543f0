/*
 * The Application subclass: runs in both the UI process and the background process and decides
 * which one it is. onCreate sets the shared instance, reads the version code, builds the event bus
 * and, in the main process only, the messenger client, and then hands the rest of start-up to
 * AppInitTask on a worker thread. That task calls the package-private init methods here. Most of
 * the other singletons are created on first use by synchronized getters. Several older getter
 * names return the same object. Replies to the start-up requests come back through the
 * RequestListener methods and are handed on to worker tasks.
 */
package cn.ixlenia.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.api.bridge.ImageDownloader;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.controller.InitController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.InitStatus;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.content.persist.GameContentPersistence;
import cn.ixlenia.biz.installedgames.InstalledGameManager;
import cn.ixlenia.biz.installedgames.ReceiverRegistrar;
import cn.ixlenia.biz.installedgames.UpgradeNotifier;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.installedgames.provider.InstalledGameProvider;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.url.UrlUtils;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestManager;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GamePackageDao;
import cn.ixlenia.model.database.InstalledGameDao;
import cn.ixlenia.module.cache.DrawableCache;
import cn.ixlenia.module.cache.LocalCacheStore;
import cn.ixlenia.module.download.DownloadManager;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.flex.FlexParamManager;
import cn.ixlenia.module.ipc.ForegroundMessageHandler;
import cn.ixlenia.module.ipc.MessengerClient;
import cn.ixlenia.module.ipc.SyncCenter;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.UpgradeTemplatesRequest;
import cn.ixlenia.system.service.DownloadService;
import cn.ixlenia.system.service.NotificationsPushService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The application: starts the per-process initialisation in the background and owns the singletons
 * that the rest of the app reaches through its getters. The UI runs in the main process; downloads,
 * receivers and the push service run in the background process.
 */
public class NineGameClientApplication extends Application
        implements cn.ixlenia.lib.datadroid.requestmanager.RequestListener {

    /**
     * Minimum time between two html template upgrade checks, compared with launchTime.
     */
    static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Delay after which RecommendTimeoutTask runs once the recommendations are requested.
     */
    static final long RECOMMEND_TIMEOUT_MILLIS = 10 * 1000L;

    /**
     * Set at the start of onCreate; null until then, so getInstance must not be used before the
     * application is created.
     */
    static NineGameClientApplication instance;
    /**
     * Guards only the cache store, so getCacheStore does not wait on the synchronized getters that
     * lock this object.
     */
    static final Object initLock = new Object();
    /**
     * 0 when the package manager cannot find this package.
     */
    public static int versionCode;

    /**
     * These flags are read and written from more than one thread, so they are volatile.
     */
    volatile boolean initStarted;
    volatile boolean isMainProcess;
    volatile boolean startupCheckDone;
    volatile boolean recommendDataReady;
    volatile long recommendRequestTime;
    /**
     * Set in onCreate; initMainProcessSettings measures the daily template check from it.
     */
    long launchTime;

    LocalCacheStore cacheStore;
    /**
     * flushCache copies cacheStore into this field before handing the application to
     * CacheFlushTask.
     */
    LocalCacheStore cache;
    ReceiverRegistrar receiverRegistrar;
    BroadcastReceiver installReceiver;
    final ServiceManager serviceManager = new ServiceManager();

    private SharedPreferences preferences;
    private DownloadEventBus eventBus;
    private RequestManager requestManager;
    private MessengerClient messengerClient;
    private SyncCenter syncCenter;
    private DrawableCache drawableCache;
    private ImageDownloader imageDownloader;
    private InstalledGameManager installedGameManager;
    private InstalledGameProvider installedGameProvider;
    private GameContentPersistence gameContentPersistence;
    private DownloadManager downloadManager;
    private UpgradeNotifier upgradeNotifier;
    private AccountController accountController;
    private LoginManager loginManager;
    private UrlUtils urlUtils;
    /**
     * Bound to the main looper so that showToast can be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NineGameClientApplication getInstance() {
        return instance;
    }

    public static NineGameClientApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything called from here on can reach the application through
        // getInstance.
        instance = this;
        // Both processes read the vest flag: it is brought up to date before any gated code runs.
        VestMode.updateVestState();
        launchTime = System.currentTimeMillis();
        // The main process is the one named after the package; for example, a service declared
        // with its own process attribute runs with another name and is treated as the background
        // process.
        isMainProcess = getPackageName().equals(currentProcessName());
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        // The event bus is built here, before any start-up task runs, so that it exists in both
        // processes.
        getEventBus();
        if (isMainProcess) {
            // Built on the main thread: its reply handler needs this looper.
            messengerClient = new MessengerClient(new ForegroundMessageHandler());
        }
        // The rest of start-up runs off the main thread; callers must not assume that managers
        // created there exist yet.
        BackgroundExecutor.execute(new AppInitTask(this));
    }

    /**
     * Finds this pid among the running processes. If the list is unavailable or the pid is not in
     * it, the package name is returned, so such a process counts as main.
     */
    private String currentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }
        return getPackageName();
    }

    public boolean isMainProcess() {
        return isMainProcess;
    }

    /** Whether the start-up check (quick-download scan or recommendations) is done. */
    public boolean isStartupCheckDone() {
        return startupCheckDone;
    }

    /** Whether the first-run recommendations are in, or were given up. */
    public boolean isRecommendDataReady() {
        return recommendDataReady;
    }

    // ---- start-up steps (AppInitTask) ----

    void initMainProcessData() {
        // Templates are installed before any page is read from files/html.
        HtmlTemplateInstaller.install(this);
        getInstalledGameProvider();
    }

    void initMainProcessManagers() {
        getDownloadManager();
        // Creating the AccountController also fills AccountState.appContext when it is still
        // empty.
        getAccountController();
    }

    void initMainProcessSettings() {
        BackgroundExecutor.execute(new DeviceSpecsTask(this));
        // The html templates are checked for an upgrade once a day.
        if (launchTime - getPreferences().getLong("pref_template_update_last_check_time", 0) > DAY_MILLIS) {
            // The reply comes back through onRequestFinished as TYPE_UPGRADE_TEMPLATES.
            getRequestManager().execute(ApiUrls.upgradeTemplates(BusinessUtil.getTemplateVersion(this)), this);
        }
    }

    /** The background process keeps the installed-games list that its receivers update. */
    void registerReceivers(boolean background) {
        // The background flag is not read; both cases load the installed games.
        getInstalledGameManager().initInstalledGames();
    }

    void initDownloadModule() {
        getDownloadManager();
    }

    void initAccountModule() {
        // The login manager and the controller are built before InitController.init, so its
        // callback finds them.
        getLoginManager();
        getAccountController();
        // 帐号模块初始化完成后按上次的登录方式自动登录
        InitController.init(new AccountCallback() {
            @Override
            public void onResult(Object status, Object message) {
                // Only a successful init leads to auto-login; any other status leaves the account
                // logged out.
                if (status == InitStatus.SUCC) {
                    LoginFacade.autoLogin();
                }
            }
        });
    }

    // Push notices run in the background process (ServiceManager starts them there).
    void initPushModule() {
    }

    // The version check is MainActivity's (VersionCheckTask).
    void initUpgradeModule() {
    }

    void initStatModule() {
        EventStatReporter.getInstance();
    }

    // The outside statistics SDK is not part of this build: nothing to start.
    void initStatisticSdk() {
    }

    void initCommonModules() {
        // messengerClient is created in onCreate only in the main process, so only this branch may
        // use it.
        if (isMainProcess) {
            // Binds the background process, which starts it, and says hello once the handshake
            // is done; its binder then serves flex params, preferences and installed games.
            messengerClient.sendBundle(10003, null);
        } else {
            // The flex params are kept in the background process; the UI process asks for them
            // over the binder.
            FlexParamManager.init();
        }
    }

    // Package changes are the background process's receivers'; they reach this process as
    // events, so no receiver is set here.
    void registerInstallReceiver(BroadcastReceiver receiver) {
    }

    void initRemoteDownloadModule() {
        getDownloadManager();
    }

    /** The repeating tick that asks the server for game info, gifts and upgrades to notify. */
    void initRemoteNotifications() {
        // The repeating schedule is kept by InstalledGameManager.
        getInstalledGameManager().scheduleRepeatingTask();
    }

    void initRemoteStat() {
        EventStatReporter.getInstance();
    }

    private String deviceSpecs;

    /**
     * Joins the fields with backticks, for example devicespecs`MODEL`30`1080x2340`440`8: model,
     * SDK level, screen size, density in dpi and processor count.
     */
    void collectDeviceSpecs() {
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        deviceSpecs = "devicespecs`" + android.os.Build.MODEL + "`" + android.os.Build.VERSION.SDK_INT + "`"
                + dm.widthPixels + "x" + dm.heightPixels + "`" + dm.densityDpi + "`"
                + Runtime.getRuntime().availableProcessors();
    }

    /**
     * collectDeviceSpecs must run first, or a null string is reported. The flag is written with
     * commit, so it is on disk before the method returns.
     */
    void postDeviceSpecs() {
        EventStatReporter.getInstance().report(deviceSpecs);
        getPreferences().edit().putBoolean("pref_posted_device_specs", true).commit();
    }

    /** Asks for the first-run recommendations; RecommendTimeoutTask stops the wait for them. */
    void loadRecommendData() {
        // The request time is stamped before the request is sent, so it is already set when a
        // reply or the timeout task runs.
        recommendRequestTime = System.currentTimeMillis();
        getRequestManager().execute(ApiUrls.recommendGames(), this);
        BackgroundExecutor.postDelayed(new RecommendTimeoutTask(this), RECOMMEND_TIMEOUT_MILLIS);
    }

    // PollingThread's loop: nothing in the app starts a polling thread.
    volatile boolean pollingEnabled;
    long pollInterval = 1000;

    void poll() {
    }

    public void onServiceBound() {
        Logger.log("background process bound");
    }

    // ---- request listener: the index requests sent at start ----

    @Override
    public void onRequestFinished(Request request, Bundle data) {
        // Replies are passed to worker tasks, so parsing and file work stay off the listener's
        // thread; other request types are only logged.
        switch (request.getRequestType()) {
        case ApiUrls.TYPE_RECOMMEND:
            BackgroundExecutor.execute(new RecommendResolveTask(this, data));
            break;
        case ApiUrls.TYPE_UPGRADE_TEMPLATES:
            BackgroundExecutor.execute(new TemplateUpdateTask(this,
                    data.getString(UpgradeTemplatesRequest.htmlTemplateInfosKey)));
            break;
        default:
            Logger.log("index data loaded", request.getRequestType());
            break;
        }
    }

    @Override
    public void onRequestError(Request request, Bundle data, int errorType, int errorCode) {
        Logger.warn("index data failed", request.getRequestType(), errorType, errorCode);
    }

    // ---- preferences, events, caches ----

    public synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences("ixlenia_prefs", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public SharedPreferences getPrefs() {
        return getPreferences();
    }

    public SharedPreferences getAppPreferences() {
        return getPreferences();
    }

    public SharedPreferences getDeviceSharedPreferences() {
        return getPreferences();
    }

    /**
     * All the event-bus getters below return this one instance.
     */
    public synchronized DownloadEventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new DownloadEventBus();
        }
        return eventBus;
    }

    public DownloadEventBus getEventCenter() {
        return getEventBus();
    }

    public DownloadEventBus getNotificationCenter() {
        return getEventBus();
    }

    public DownloadEventBus getMessageCenter() {
        return getEventBus();
    }

    public DownloadEventBus getDownloadEventBus() {
        return getEventBus();
    }

    public DownloadEventBus getEventDispatcher() {
        return getEventBus();
    }

    public LocalCacheStore getCache() {
        return getCacheStore();
    }

    /** Writes the cache store to its file on a worker thread. */
    public void flushCache() {
        if (cacheStore != null) {
            cache = cacheStore;
            BackgroundExecutor.execute(new CacheFlushTask(this));
        }
    }

    /** The store AppInitTask loads; one made on the spot serves any caller that comes first. */
    public LocalCacheStore getCacheStore() {
        synchronized (initLock) {
            if (cacheStore == null) {
                cacheStore = new LocalCacheStore(100 * 1024);
            }
            return cacheStore;
        }
    }

    public synchronized DrawableCache getImageCache() {
        if (drawableCache == null) {
            drawableCache = new DrawableCache(this);
        }
        return drawableCache;
    }

    public DrawableCache getDrawableCache() {
        return getImageCache();
    }

    public synchronized ImageDownloader getImageDownloader() {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader();
        }
        return imageDownloader;
    }

    public synchronized RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager(this);
        }
        return requestManager;
    }

    // ---- games, downloads, sync ----

    public synchronized InstalledGameManager getInstalledGameManager() {
        if (installedGameManager == null) {
            installedGameManager = new InstalledGameManager();
        }
        return installedGameManager;
    }

    public synchronized InstalledGameProvider getInstalledGameProvider() {
        if (installedGameProvider == null) {
            installedGameProvider = new InstalledGameProvider(this);
        }
        return installedGameProvider;
    }

    public InstalledGameProvider getInstalledGameStore() {
        return getInstalledGameProvider();
    }

    public synchronized GameContentPersistence getGameContentPersistence() {
        if (gameContentPersistence == null) {
            gameContentPersistence = new GameContentPersistence(this);
        }
        return gameContentPersistence;
    }

    /**
     * Both DAO getters come from DaoFactory by class; the create argument does not change the
     * result.
     */
    public InstalledGameDao getInstalledGameDao(boolean create) {
        return DaoFactory.getDao(InstalledGameDao.class);
    }

    public GamePackageDao getGamePackageDao(boolean create) {
        return DaoFactory.getDao(GamePackageDao.class);
    }

    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this);
        }
        return downloadManager;
    }

    public synchronized UpgradeNotifier getUpgradeNotifier() {
        if (upgradeNotifier == null) {
            upgradeNotifier = new UpgradeNotifier(this);
        }
        return upgradeNotifier;
    }

    /**
     * Null in the background process, where onCreate never builds it.
     */
    public MessengerClient getMessengerClient() {
        return messengerClient;
    }

    public synchronized SyncCenter getSyncCenter() {
        if (syncCenter == null) {
            syncCenter = new SyncCenter(this);
        }
        return syncCenter;
    }

    public SyncCenter getPackageHandler() {
        return getSyncCenter();
    }

    // ---- accounts ----

    public synchronized AccountController getAccountController() {
        if (accountController == null) {
            accountController = new AccountController(this);
        }
        return accountController;
    }

    public synchronized LoginManager getLoginManager() {
        if (loginManager == null) {
            loginManager = new LoginManager(this);
        }
        return loginManager;
    }

    // ---- urls and paths ----

    public synchronized UrlUtils getUrlBuilder() {
        if (urlUtils == null) {
            urlUtils = new UrlUtils(this);
        }
        return urlUtils;
    }

    /**
     * The same folder HtmlTemplateInstaller fills: files/html under the app's files dir.
     */
    public String getHtmlRootPath() {
        return getFilesDir() + "/html";
    }

    public String getHtmlRoot() {
        return getHtmlRootPath();
    }

    /** The folder whose files the web pages may read. */
    public String getDataPath() {
        return getFilesDir().getAbsolutePath();
    }

    public String getSessionId() {
        // Empty when no session id is stored.
        return getPreferences().getString("pref_session_id", "");
    }

    public String getClientId() {
        return getPreferences().getString("pref_client_id", "");
    }

    public String getBaseUserAgent() {
        return System.getProperty("http.agent", "");
    }

    public boolean isUpdateCheckAllowed() {
        return true;
    }

    // ---- notifications and messages ----

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public PendingIntent getMainPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0 and 1 keep this intent and the notification intent apart, because extras
        // are not part of PendingIntent matching. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing match.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A download notification's tap: MainActivity on the my-games tab's downloads. */
    public PendingIntent getNotificationContentIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("request", "request_jump_to_my_games_download");
        return PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Shows a short message; icon and gravity are not used. */
    public void showToast(final String text, Object icon, final int duration, int gravity) {
        // Posted to the main looper, so the toast shows even when called from a worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NineGameClientApplication.this, text,
                        duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showNotification(String text, Object icon, int duration, int gravity) {
        showToast(text, icon, duration, gravity);
    }

    /** Appends a line to the client's log file, files/client.log. */
    public synchronized void recordLog(String line) {
        try {
            FileWriter out = new FileWriter(new File(getFilesDir(), "client.log"), true);
            out.write(System.currentTimeMillis() + "`" + line + "\n");
            out.close();
        } catch (IOException e) {
            android.util.Log.w("ixlenia", e);
        }
    }

    /** Deletes the web pages' cache files. */
    public void releaseWebCache() {
        // The deletion runs on a worker thread, so the files may still be there when this returns.
        BackgroundExecutor.execute(new DeleteFileTask(this, new File(getCacheDir(), "webviewCache")));
    }

    /** Starts and keeps the background process's services. */
    class ServiceManager {
        /**
         * Starts the push service with startService, so it runs apart from any binding.
         */
        void startServices() {
            startService(new Intent(NineGameClientApplication.this, NotificationsPushService.class));
        }

        /** Keeps the download service up while this process runs. */
        void bindServices() {
            // BIND_AUTO_CREATE creates the service if needed and keeps it while the binding lasts.
            bindService(new Intent(NineGameClientApplication.this, DownloadService.class), downloadConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Both callbacks are empty: the binding is held only to keep the service running.
     */
    final ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}
