/*
 * Holds the account module's process-wide state as public static fields that any class reads and
 * writes directly. Loading the class sets up two shared Handlers: one posts to the main thread,
 * and the other posts to a single background thread that the static block starts. The remaining
 * fields hold session identity, login flags, retry and history limits, cached accounts and
 * listener slots. Most of them start empty, zero, false or null.
 */
package cn.ixlenia.biz.account.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 帐号管理运行状态、配置
 * Handler 已使用static化，全局共用
 *
 */
public class AccountState {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null only until the static block below runs, so it is set once the class has loaded.
     */
    public static Handler asyncHandler = null;
    static {
        // The thread must be started before getLooper is read, or no looper exists yet; nothing
        // here quits it, so it runs for the life of the process.
        HandlerThread handlerThread = new HandlerThread("AsyncHandler");
        handlerThread.start();
        asyncHandler = new Handler(handlerThread.getLooper());
    }
    /**
     * 应用全局上下文
     */
    public static Context appContext = null;

    public static boolean initialized = false;

    public static boolean enabled = false;

    public static String pendingUrl = null;
    public static boolean busy = false;
    public static String sid = "";
    public static int ucid = 0;
    public static String nickname = "";
    public static String h5Nickname = "";

    public static String userName = "";
    public static boolean debugMode = false;
    public static String channel = "";
    public static String sessionKey = "";

    public static SessionSnapshot sessionSnapshot = null;
    public static String region = "";
    public static String language = "";

    public static LoginInfo currentLogin = null;
    public static boolean pendingLogout = false;

    /**
     * Default limits: three tries each for general, SMS and captcha retries, and five for history.
     */
    public static int maxRetries = 3;
    public static int maxSmsRetries = 3;
    public static int maxCaptchaRetries = 3;
    public static int maxHistory = 5;

    /**
     * SMS interval in seconds, 60 by default.
     */
    public static int smsIntervalSeconds = 60;

    public static boolean webLogin = false;
    /** 帐号管理页统计参数 */
    public static int statParam = 0;
    public static boolean initSucceeded = false;
    public static boolean loggedIn = false;            // 玩家是否已经成功登录
    public static boolean captchaEnabled = false;
    public static boolean registerEnabled = false;
    public static boolean autoSwitch = true;
    public static boolean secureMode = false;
    public static String defaultAccount = "";    // 默认登录帐号

    /**
     * Plain HashMap and ArrayList are not thread-safe, unlike pendingCallbacks, so code touching
     * them from both handlers needs its own care; entries are raw-typed and readers must cast.
     */
    public static HashMap accountCache = new HashMap();
    public static ArrayList accountHistory = new ArrayList();
    public static String lastAccount = "";
    public static boolean historyLoaded = false;

    public static ResultListener resultListener = null;

    public static ConcurrentHashMap pendingCallbacks = new ConcurrentHashMap();

    public static HashMap extraParams = new HashMap<>();

}
