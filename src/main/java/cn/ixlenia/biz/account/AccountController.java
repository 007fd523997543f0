/*
 * The account singleton, built by the application through getAccountController. It keeps a login
 * state that callers set, while logged-in status, the ucid and the session come from the static
 * AccountState fields. Page requests become SWITCH_PAGE and POP_PAGE events on the application's
 * event bus. A login result from a web page goes back to the page through the JsCallback
 * registered with setJsCallback, on AccountState's main handler. Several methods are other names
 * for the same call.
 */
package cn.ixlenia.biz.account;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.common.JsCallback;
import cn.ixlenia.biz.account.common.LoginMode;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.LoginType;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.prefs.LoginPrefs;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

/**
 * 帐号模块对外的控制器（单例，由 Application 创建）：登录状态、退出登录、帐号页面的打开与关闭、
 * 网页登录结果回传、统计。
 */
public class AccountController {

    /**
     * Set by the constructor, so it refers to the last controller built.
     */
    private static AccountController instance;

    private final Context context;
    private LoginState loginState = LoginState.UNLOGINED;
    private JsCallback jsCallback;

    public AccountController(Context context) {
        this.context = context;
        instance = this;
        // Filled only once, with the application context when there is one and otherwise with the
        // context given.
        if (AccountState.appContext == null && context != null) {
            AccountState.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * If no controller has been built yet, the application's getter builds one, and its
     * constructor sets instance.
     */
    public static AccountController getInstance() {
        if (instance == null) {
            NineGameClientApplication.getInstance().getAccountController();
        }
        return instance;
    }

    // ---- 登录状态 ----

    public synchronized void updateLoginState(LoginState state) {
        Logger.info("AccountCtrl", "updateLoginState", String.valueOf(state));
        // A successful login clears the force-manual flag that clearCurrentLogin sets.
        if (state == LoginState.LOGINED) {
            LoginPrefs.setForceManual(false);
        }
        // UPDATE_NICKNAME is logged but not stored: for example, LOGINED stays LOGINED.
        if (state != LoginState.UPDATE_NICKNAME) {
            loginState = state;
        }
    }

    public void setLoginState(LoginState state) {
        updateLoginState(state);
    }

    public void setState(LoginState state) {
        updateLoginState(state);
    }

    public synchronized LoginState getLoginState() {
        return loginState;
    }

    /**
     * Goes by AccountState.loggedIn, not by the loginState kept here; the two are set apart from
     * each other.
     */
    public boolean isLoggedIn() {
        return AccountState.loggedIn;
    }

    /** 当前登录帐号的 ucid */
    public int getAccountId() {
        return AccountState.ucid;
    }

    public void onSidChanged() {
        Logger.info("AccountCtrl", "onSidChanged", "sid 已更新");
    }

    public void onLoginSuccess() {
        updateLoginState(LoginState.LOGINED);
    }

    /** 退出当前登录：停止心跳，清除会话；下次启动不再自动登录 */
    public void clearCurrentLogin() {
        // The refresh timer stops, and every session field of AccountState is reset to an empty
        // string, 0, null or false. Force-manual is then set, so auto-login is not used on the
        // next start.
        LoginController.cancelRefreshTimer();
        AccountState.sid = "";
        AccountState.ucid = 0;
        AccountState.nickname = "";
        AccountState.h5Nickname = "";
        AccountState.userName = "";
        AccountState.currentLogin = null;
        AccountState.loggedIn = false;
        AccountState.pendingLogout = false;
        LoginPrefs.setForceManual(true);
        updateLoginState(LoginState.UNLOGINED);
    }

    /** 网页（LoginFacade.html5Login）发起的登录未结束时为网页登录 */
    public LoginMode getLoginMode() {
        // Returns null when no web login is pending, and likewise for getLoginType.
        return LoginFacade.isLoginPending() ? LoginMode.WEB_LOGIN : null;
    }

    public LoginType getLoginType() {
        return LoginFacade.isLoginPending() ? LoginType.WEB_LOGIN : null;
    }

    // ---- 页面 ----

    public void showPage(PageIds pageId, Object data) {
        // Every page request goes through the event bus; the page itself is opened by whatever
        // handles SWITCH_PAGE.
        NineGameClientApplication.getInstance().getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(pageId, data), 2);
    }

    public void openPage(PageIds pageId, Object data) {
        showPage(pageId, data);
    }

    public void switchPage(PageIds pageId, Object data) {
        showPage(pageId, data);
    }

    /** 关闭帐号页面：count 为要关闭的页数（取当前帐号页面数），至少关闭一页 */
    public void closePage(int count) {
        // At least one page is closed: 0 or a negative count closes one page, and 3 posts three
        // POP_PAGE events.
        int pages = Math.max(count, 1);
        for (int i = 0; i < pages; i++) {
            NineGameClientApplication.getInstance().getEventBus().post(EventType.POP_PAGE, null, 2);
        }
    }

    public void closePage(Integer count) {
        // A null count closes one page.
        closePage(count != null ? count.intValue() : 1);
    }

    public void popPage(int count) {
        closePage(count);
    }

    public void switchToLogin(Integer count) {
        closePage(count);
    }

    /** 当前打开的帐号页面数：页面栈顶上相连的帐号页面 */
    public int getAccountPageCount() {
        // Returns 0 when no PageManager is current.
        PageManager pages = PageManager.getCurrent();
        return pages != null ? pages.countAccountPages() : 0;
    }

    public int currentPageId() {
        return getAccountPageCount();
    }

    public int getLastPage() {
        return getAccountPageCount();
    }

    public int getCurrentLoginId() {
        return getAccountPageCount();
    }

    /** 帐号页面显示；页数由页面栈得出，这里不计数 */
    public void onPageShow() {
    }

    /** 帐号页面暂停或关闭；页数由页面栈得出，这里不计数 */
    public void onPageHide() {
    }

    // ---- 网页登录 ----

    public void setJsCallback(JsCallback callback) {
        this.jsCallback = callback;
    }

    public void sendH5LoginResult(final WebView webView, final String callbackId, final boolean isLogin,
                                  final String errorMsg, final JSONObject data) {
        // The callback is copied into a local before the check, so a later setJsCallback does not
        // change who gets this result.
        final JsCallback callback = jsCallback;
        if (callback == null || webView == null) {
            Logger.warn("AccountCtrl", "sendH5LoginResult", "no js callback, result dropped");
            return;
        }
        // The result is delivered on AccountState's main handler, since WebView must be used on
        // the UI thread. When there is no callback or no WebView, the result is dropped with a
        // warning.
        AccountState.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(webView, callbackId, isLogin, errorMsg, data);
            }
        });
    }

    // ---- 统计 ----

    public void trackEvent(String key) {
        // logEvent and recordAction report through this same call.
        EventStatReporter.getInstance().reportEvent(key);
    }

    public void logEvent(String key) {
        trackEvent(key);
    }

    public void recordAction(String key) {
        trackEvent(key);
    }
}
