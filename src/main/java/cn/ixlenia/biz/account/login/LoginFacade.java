/*
 * Decides how the user gets signed in. On startup, autoLogin checks preferences and stored account
 * records, then either starts a background UC password or ticket login, or just marks the state
 * UNLOGINED. Login pages open through openLoginPage by type code: 1 for the SMS-code pages, 3 for
 * ticket, 4 for UC registration and 6 for UC login, with isManual choosing the dialog variant.
 * html5Login keeps the H5 request in static state so that notifyH5LoginResult can later answer
 * that page's callback. Background tasks report to processAutoLoginResult, which on failure clears
 * the session and fires the pending listener that reopens a manual page.
 */
package cn.ixlenia.biz.account.login;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.prefs.LoginPrefs;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.account.core.model.LoginRecord;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.session.ResultListener;
import cn.ixlenia.app.PageIds;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFacade {

    /**
     * Holds the form from the latest H5 login request. It stays set, together with loginPending,
     * until clearCurrentLogin runs, so notifyH5LoginResult keeps answering this form's callback.
     */
    private static LoginForm currentLogin;
    private static boolean loginPending = false;
    private static boolean manualLoginRequired = false;
    /**
     * Starts true and is set back to true after every H5 report, so a false set through
     * setLoginSucceeded affects only the next report.
     */
    private static boolean loginSucceeded = true;
    /**
     * One of these is installed as pendingLoginCallback before a background login starts; if that
     * login fails, it reopens the ticket (3) or UC (6) login page.
     */
    private static ResultListener ticketCallback = new MobileLoginCallback();
    private static ResultListener ucCallback = new UcLoginCallback();


    /**
     * Checks run in order and the first match wins: a forced-manual flag or disabled auto-login,
     * then a first login, then a preset default account (always UC), then the last login type.
     * Only types 6 and 3 start a background login; every other path just sets UNLOGINED. Example:
     * the preference's last type is 3 with a saved account and no default account, so
     * getLastLoginType returns 3 and ticketAutoLogin runs.
     */
    public static void autoLogin() {
        Logger.log("LoginFacade", "autoLoginSwitch", "根据登录类型调用登录");

        if (LoginPrefs.isForceManual() || !LoginPrefs.isAutoLoginEnabled()) {
            Logger.log("LoginFacade", "autoLoginSwitch", "存在强制手动干预或者没有启用自动登录，则不进行自动登录");
            AccountController.getInstance().updateLoginState(LoginState.UNLOGINED);
            return;
        }

        if (isFirstLogin()) {
            Logger.log("LoginFacade", "autoLoginSwitch", "如果是首次登录，则不能自动登录，必须手动登录");
            AccountController.getInstance().updateLoginState(LoginState.UNLOGINED);
            return;
        }

        if (StringUtils.isNotEmpty(AccountState.defaultAccount)) {
            Logger.log("LoginFacade", "autoLoginSwitch", "直接调出UC号登录界面，并填充到账号区");
            ucAutoLogin();
            return;
        }

        switch (getLastLoginType()) {
            case 6:
                ucAutoLogin();
                break;
            case 3:
                ticketAutoLogin();
                break;
            case 1:
                Logger.log("LoginFacade", "autoLoginSwitch", "没有手机号登录历史,不进行自动登录");
                AccountController.getInstance().updateLoginState(LoginState.UNLOGINED);
                break;
            default:
                AccountController.getInstance().updateLoginState(LoginState.UNLOGINED);
        }

    }



    /**
     * loginInfo must be present in the message: optJSONObject returns null when it is absent, and
     * the read of tag would then throw.
     */
    public static void html5Login(WebView webView, JSONObject jsonObject) {
        String callbackId = jsonObject.optString("callbackId");
        JSONObject loginInfo = jsonObject.optJSONObject("loginInfo");
        String tag = loginInfo.optString("tag");
        String title = loginInfo.optString("title");
        String content = loginInfo.optString("content");
        String accountType = loginInfo.optString("accountType");
        String account = loginInfo.optString("account");
        boolean isManual = true;

        LoginForm loginForm = new LoginForm();
        loginForm.setWebView(webView);
        loginForm.setCallbackId(callbackId);
        loginForm.setTag(tag);
        loginForm.setSource("slidepage");
        loginForm.setTitle(title);
        loginForm.setContent(content);
        loginForm.setAccountType(accountType);
        loginForm.setAccount(account);

        currentLogin = loginForm;
        loginPending = true;

        // The source was set to "slidepage" just above, so isManual is false here and the
        // full-page variants open rather than the dialogs.
        isManual = !loginForm.getSource().equals("slidepage");

        // accountType "uc" maps to type 6 and "mobile" to ticket type 3. Any other value,
        // including an empty string, leaves the choice to manualLogin.
        if (loginForm.getAccountType().equals("uc")) {
            Logger.log("Html5 ucid login, title:" + title + ",content:" + content);
            openLoginPage(6, isManual);
        } else if (loginForm.getAccountType().equals("mobile")) {
            Logger.log("Html5 mobile login, title:" + title + ",content:" + content);
            openLoginPage(3, isManual);
        } else {
            Logger.log("Html5 login, have not login type");
            manualLogin(isManual);
        }
    }

    /**
     * Call this once the H5 request is finished; until then notifyH5LoginResult keeps answering
     * the old callback.
     */
    public static void clearCurrentLogin() {
        currentLogin = null;
        loginPending = false;
    }

    public static LoginForm getCurrentLogin() {
        return currentLogin;
    }

    public static boolean isLoginPending() {
        return loginPending;
    }

    /**
     * 通知H5登陆结果
     * @param isLogin 是否已登录
     */
    public static void notifyH5LoginResult(boolean isLogin) {
        // A report goes out only for a pending H5 request that has a callback id; other logins
        // produce none.
        if (!isLoginPending()) {
            return;
        }
        if ((currentLogin == null) || (TextUtils.isEmpty(currentLogin.getCallbackId()))) {
            return;
        }

        JSONObject data = new JSONObject();
        String errorMsg = "";

        try {
            // code is 0 unless setLoginSucceeded(false) was called, whatever isLogin is. The
            // session fields are filled only while AccountState.loggedIn is true; otherwise they
            // are an empty string or 0.
            data.put("code", isLoginSucceeded() ? 0 : 1);
            data.put("sid", AccountState.loggedIn ? AccountState.sid : "");
            data.put("ucid", AccountState.loggedIn ? AccountState.ucid : 0);
            data.put("nickname", AccountState.loggedIn ? AccountState.h5Nickname : "");

            setLoginSucceeded(true);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = e.getMessage();
        }

        Logger.log("H5LoginCallback islogin:"+isLogin + ", code:"+data.optInt("code"));
        // Pending state is not cleared here, so currentLogin stays set after the report.
        AccountController.getInstance().sendH5LoginResult(currentLogin.getWebView(),
                currentLogin.getCallbackId(), isLogin, errorMsg, data);
    }

    public static boolean isManualLoginRequired() {
        return manualLoginRequired;
    }

    public static void setManualLoginRequired(boolean required) {
        manualLoginRequired = required;
    }

    public static boolean isLoginSucceeded() {
        return loginSucceeded;
    }

    public static void setLoginSucceeded(boolean succeeded) {
        loginSucceeded = succeeded;
    }

    /**
     * A preset default account forces the UC page; otherwise the type from getLastLoginType is
     * opened. The result is false only when openLoginPage has no page for that type.
     */
    public static boolean manualLogin(boolean isManual) {
        Logger.log("LoginFacade", "manualLoginSwitch", "根据登录类型调用登录");
        boolean showPage = false;

        if (StringUtils.isNotEmpty(AccountState.defaultAccount)) {
            showPage = openLoginPage(6, isManual);
        } else {
            showPage = openLoginPage(getLastLoginType(), isManual);
        }

        return showPage;
    }

    /**
     * Defaults to UC (6). On a first login where SMS codes are not disabled and the ticket store's
     * last login time is not older than UC's, it returns ticket (3) if any ticket accounts exist,
     * otherwise SMS code (1). On later logins, a preference value of 3 gives 3 and any other value
     * gives 6. Example: first login, ticket time 200, UC time 100, two ticket accounts, so the
     * result is 3.
     */
    public static int getLastLoginType() {
        int loginType = 6;
        boolean isFirstLogin = isFirstLogin();
        boolean disableSms = FlagStore.isFlag("disableSmsCode");

        if (isFirstLogin) {
            if (!isLastUCLoginInDb() && !disableSms) {
                if (AccountStore.getTicketStore().getTicketAccounts().size() > 0) {
                    loginType = 3;
                } else {
                    loginType = 1;
                }
            }
        } else {
            if (isLastTicketLoginInPref()) {
                loginType = 3;
            }
        }

        Logger.log("LoginFacade", "getLastType", "判断本次登录所使用的类型 = " + loginType);
        return loginType;
    }

    private static boolean isLastUCLoginInDb() {
        // The comparison is strict, so equal times count as not UC.
        boolean isLastUC = AccountStore.getTicketStore().getLastLoginTime() < AccountStore.getUcStore().getLastLoginTime();
        Logger.log("LoginFacade", "isLastUCLoginInDb", "判断数据库中保存的上一次是否为uc登录:" + isLastUC);
        return isLastUC;
    }

    private static boolean isLastTicketLoginInPref() {
        boolean isLastTicketLogin = (LoginPrefs.getLastLoginType() == 3);
        Logger.log("LoginFacade", "isLastTicketLoginInPref", "判断首选项中保存的上一次登录是否为ticket登录 " + isLastTicketLogin);
        return isLastTicketLogin;
    }

    public static boolean isFirstLogin() {
        // Counts as a first login when the preferences hold no saved account for the stored last
        // login type; an account saved under a different type does not count.
        boolean isFirstLogin = StringUtils.isEmpty(LoginPrefs.getAccountByType(LoginPrefs.getLastLoginType()));
        Logger.log("LoginFacade", "isFirstLogin", "判断是否为首次登录 isFirstLogin=" + isFirstLogin);
        return isFirstLogin;
    }




    public static boolean openLoginPage(int loginType) {
        return openLoginPage(loginType, false);
    }

    /**
     * For unknown types nothing is shown and false is returned. isManual picks the dialog page
     * over the full page.
     */
    public static boolean openLoginPage(int loginType, boolean isManual) {
        switch (loginType) {
            case 1:
                if (isManual)
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG, null);
                else
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, null);

                break;
            case 3:
                if (isManual)
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_TICKET_LOGIN_DIALOG, null);
                else
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_TICKET_LOGIN, null);
                break;
            case 4:
                if (isManual)
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER_DIALOG, null);
                else
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER, null);
                break;
            case 6:
                // A saved UC account is copied into defaultAccount only when none is set, so a
                // value set earlier takes precedence.
                String account = LoginPrefs.getSavedUcAccount();
                if (StringUtils.isNotEmpty(account) && StringUtils.isEmpty(AccountState.defaultAccount)) {
                    AccountState.defaultAccount = account;
                }
                if (isManual)
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_UCID_LOGIN_DIALOG, null);
                else
                    AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_UCID_LOGIN, null);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * The preference account for type 3 comes first, with the newest ticket record as fallback,
     * and a stored ticket for that account is required. The failure listener is set before the
     * thread starts so that processAutoLoginResult can find it. Unlike the UC path, a failure here
     * does not set force-manual.
     */
    private static void ticketAutoLogin() {
        Logger.log("LoginFacade", "ticketAutoLogin", "ticketAutoLogin自动登录");
        String account = LoginPrefs.getAccountByType(3);
        AccountRecord latestTicketRecord = AccountStore.getTicketStore().getLatestRecord();

        if (StringUtils.isEmpty(account) && latestTicketRecord != null) {
            account = latestTicketRecord.getAccount();
        }

        if (StringUtils.isNotEmpty(account)) {
            String token = AccountStore.getTicketStore().getTicketOf(account);

            if (StringUtils.isNotEmpty(token)) {
                LoginController.pendingLoginCallback = ticketCallback;
                AccountState.webLogin = false;

                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserName(account);
                loginInfo.setLoginType(3);
                loginInfo.setToken(token);
                loginInfo.setLoginStep(1);

                // The network login runs off the calling thread, and its result comes back through
                // TicketLoginTask.
                new Thread(new TicketLoginTask(loginInfo)).start();

            } else {
                Logger.log("LoginFacade", "ticketAutoLogin", "ticket为空时，强制进入手动登录界面");
                NineGameClientApplication.getApp().getAccountController().updateLoginState(LoginState.UNLOGINED);
            }
        } else {
            Logger.log("LoginFacade", "ticketAutoLogin", "防止第一次登录，未注册账号的情况下登录，再次弹出登录页面");
            NineGameClientApplication.getApp().getAccountController().updateLoginState(LoginState.UNLOGINED);
        }

    }

    static void switchToManualLogin(int loginType) {
        Logger.log("LoginFacade", "switchToManualLogin", "转换为手动登录，显示登录界面");
        openLoginPage(loginType);
    }

    /**
     * Looks up the account the same way as ticketAutoLogin, using preference type 0 and the UC
     * store. Any blocker (no account, a captcha required, or no saved password) sets force-manual
     * in preferences, so later autoLogin calls stop at their first check until that flag is
     * cleared.
     */
    private static void ucAutoLogin() {
        Logger.log("LoginFacade", "ucAutoLogin", "UC自动登录");
        String account = LoginPrefs.getAccountByType(0);
        LoginRecord latestUcLogin = AccountStore.getUcStore().getLatestRecord();

        if (StringUtils.isEmpty(account) && latestUcLogin != null) {
            account = latestUcLogin.getAccount();
        }

        if (StringUtils.isNotEmpty(account)) {
            if (!LoginController.isNeedCaptcha(account)) {
                String password = LoginController.getCredential(account, 0);

                if (StringUtils.isNotEmpty(password)) {
                    LoginController.pendingLoginCallback = ucCallback;
                    AccountState.webLogin = false;

                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserName(account);
                    loginInfo.setLoginType(0);
                    loginInfo.setPassword(password);
                    loginInfo.setRememberMe(true);
                    loginInfo.setPasswordEncryptType(1);
                    loginInfo.setLoginStep(1);

                    // The result arrives on the worker thread through UcLoginTask.
                    new Thread(new UcLoginTask(loginInfo)).start();
                } else {
                    LoginPrefs.setForceManual(true);
                    NineGameClientApplication.getApp().getAccountController().updateLoginState(LoginState.UNLOGINED);
                }
            } else {
                LoginPrefs.setForceManual(true);
                NineGameClientApplication.getApp().getAccountController().updateLoginState(LoginState.UNLOGINED);
            }

        } else {
            LoginPrefs.setForceManual(true);
            NineGameClientApplication.getApp().getAccountController().updateLoginState(LoginState.UNLOGINED);
        }


    }

    /**
     * Runs on the worker thread. Success only sets LOGINED. Failure clears sid, ucid and loggedIn,
     * cancels the refresh timer, and then notifies the pending listener with the result code.
     */
    static void processAutoLoginResult(int loginType, ApiResult result) {
        Logger.log("LoginFacade", "processAutoLoginResult", result.getMessage());

        if (result.isSuccess()) {
            AccountController.getInstance().updateLoginState(LoginState.LOGINED);
            Logger.log("LoginFacade", "processAutoLoginResult", "登录成功");


        } else {
            AccountState.sid = "";
            AccountState.ucid = 0;
            AccountState.loggedIn = false;
            LoginController.cancelRefreshTimer();

            AccountController.getInstance().updateLoginState(LoginState.UNLOGINED);
            Logger.log("LoginFacade", "processAutoLoginResult", "登录失败");
            // The listener is read and cleared before it is called, so it fires at most once even
            // if a later failure arrives.
            ResultListener manualLogin = LoginController.pendingLoginCallback;
            LoginController.pendingLoginCallback = null;
            if (manualLogin != null) {
                manualLogin.onResult(Integer.valueOf(result.getCode()), result);
            }
        }
    }


}
