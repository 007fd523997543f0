/*
 * Runs account login against the SDK server and keeps the resulting session alive. The public
 * login entry checks the network, then doLogin dispatches on the LoginInfo login type to password
 * (0), a no-op (1), SMS code or ticket (3), or QQ (301). Each successful path writes the ucid,
 * nickname, sid and current LoginInfo into the static AccountState and stores a credential for
 * later reuse. setSid starts a repeating one-minute timer, and refreshSid either renews the sid
 * or, when the server reports it invalid, replays the stored credential through backgroundLogin.
 * All state lives in static fields shared by these methods, and the login paths are synchronized
 * on the class.
 */
package cn.ixlenia.biz.account.a.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.sdk.AppState;
import cn.ixlenia.biz.account.a.sdk.DeviceInfo;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.account.core.model.LoginRecord;
import cn.ixlenia.biz.account.core.model.TokenRecord;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.net.request.ChangePasswordRequest;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.core.net.request.QqLoginRequest;
import cn.ixlenia.biz.account.core.net.request.RefreshRequest;
import cn.ixlenia.biz.account.core.net.request.SendSmsRequest;
import cn.ixlenia.biz.account.core.net.request.SmsCodeLoginRequest;
import cn.ixlenia.biz.account.core.net.request.TicketLoginRequest;
import cn.ixlenia.biz.account.core.net.request.UcidHistoryRequest;
import cn.ixlenia.biz.account.core.prefs.LoginPrefs;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.storage.dao.AccountDao;
import cn.ixlenia.biz.account.core.storage.dao.CacheDao;
import cn.ixlenia.biz.account.core.storage.dao.HistoryStore;
import cn.ixlenia.biz.account.core.util.JsonUtils;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.core.util.crypto.RsaUtils;
import cn.ixlenia.biz.account.core.util.network.NetworkUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.session.ResultListener;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * @desc 负责登陆流程相关功能的提供以及异常处理
 *
 * </pre>
 */
public class LoginController
{
    /**
     * Accounts whose last password-login response asked for an image captcha. updateCaptchaAccount
     * creates the set lazily, so it stays null until a password login returns JSON data, and
     * isNeedCaptcha treats null as no captcha needed.
     */
    private static Set captchaAccounts;
    /**
     * Wall-clock time in milliseconds of the last accepted sid; needRefreshLogin measures the
     * sid's age from it. Its initial 0 makes any check before the first login see a very large
     * age.
     */
    static long lastSidTime;
    /**
     * The single heartbeat timer; setSid always cancels the previous one before scheduling a new
     * one, so this field holds at most one.
     */
    private static Timer refreshTimer = null;
    /**
     * Set when a background relogin fails with a code other than 101, 139 or 140; while it is
     * true, refreshSid skips the refresh call and goes straight to backgroundLogin. Every
     * successful login path resets it.
     */
    private static boolean backgroundLoginFailed = false;
    public static boolean loginInProgress = false;
    public static ResultListener pendingLoginCallback = null;
    public static ResultListener lastLoginInfo = null;
    public static ResultListener cachedLoginInfo = null;
    /**
     * Holds the ApiClient of the login request in flight; it is set just before execute and
     * cleared right after, so it is non-null only while a login call runs.
     */
    private static ApiClient currentRequest = null;
    /**
     * Makes the non-protocol refresh failure log only once per process, since nothing here resets
     * it.
     */
    private static boolean protocolErrorLogged = false;

    static
    {
        captchaAccounts = null;
        lastSidTime = 0L;
    }

    public static ApiResult login(LoginInfo loginInfo)
    {
        // Defaults the webView flag to true.
        return login(loginInfo, true);
    }

    public static ApiResult login(LoginInfo loginInfo, boolean webView)
    {
        ApiResult result = null;
        // The network check runs before any request is built, so offline callers get an error
        // result without the login type being examined.
        if(!NetworkController.isNetworkAvailable())
        {
            result = ApiResult.error("网络错误，请稍后再试");
        }
        else
        {
            result = doLogin(loginInfo, webView);
        }
        return result;
    }

    private static ApiResult doLogin(LoginInfo loginInfo, boolean webView)
    {
        ApiResult result = null;
        Logger.info("LoginCtrl", "login", "开始登录");
        // Dispatches on the login type. A type other than 0, 1, 3 or 301 matches no branch and the
        // method returns null, so callers of login must handle a null result.
        if(loginInfo.getLoginType() == 0)
            result = loginWithRetry(1, loginInfo, webView);
        else
        if(loginInfo.getLoginType() == 1)
            result = emptyLogin(loginInfo);
        else
        if(loginInfo.getLoginType() == 3)
        {
            // Type 3 covers two flows: with no token, the user name is treated as a phone number
            // for SMS code login; with a token, the ticket saved from an earlier login is
            // replayed.
            if(StringUtils.isEmpty(loginInfo.getToken()))
                result = mobileLogin(loginInfo, webView);
            else
                result = ticketLogin(loginInfo, webView);
        } else
        if(loginInfo.getLoginType() == 301)
            result = qqLogin(loginInfo, webView);
        Logger.info("LoginCtrl", "login", "结束登录");
        return (result);
    }

    /**
     * Password login. retry bounds how many times a code-133 response may refresh the RSA key and
     * resend; login passes 1, so a request is sent at most twice. Like the other login paths, this
     * is synchronized on the class, so logins and background relogins run one at a time over
     * currentRequest and AccountState.
     */
    private static synchronized ApiResult loginWithRetry(int retry, LoginInfo loginInfo, boolean webView)
    {
        LoginRequest loginRequest = null;
        try
        {
            // Packing fails on an RSA encryption failure or an unknown encrypt type; its message
            // is returned with code 101 and the server is never contacted.
            loginRequest = packLoginData(loginInfo);
        }
        catch(Exception e)
        {
            return ApiResult.failure(101, e.getMessage());
        }
        currentRequest = new ApiClient();
        ApiResult result = currentRequest.execute("account.login", loginRequest, AppState.appId);
        currentRequest = null;
        Logger.info("LoginCtrl", "ucLogin" , "执行ucid登录，用户名：" + loginInfo.getUserName() +
                        ",登录结果：" + result.getCode() + ",登录响应码：" + result.getCode());
        JSONObject jsonObject =  null;
        // The captcha flag is read from any response that carries a JSON object, success or
        // failure, so a failed attempt can still put the account into captcha mode.
        if(result.getData() instanceof JSONObject)
        {
            jsonObject = result.getData();
        }
        if(jsonObject != null)
        {
            // 0 clears the account's captcha mark and 1 sets it; any other value only logs and
            // leaves the mark as it was.
            int is_check_captcha = jsonObject.optInt("isCheckCaptcha", 0);
            if(is_check_captcha == 0){
                updateCaptchaAccount(loginInfo.getUserName(), false);
            } else if(is_check_captcha == 1){
                updateCaptchaAccount(loginInfo.getUserName(), true);
            } else {
                Logger.error("LoginCtrl", "ucLogin", "server return isCheckCaptcha error");
            }
        }
        if(result.isSuccess())
        {
            backgroundLoginFailed = false;
            // Records this account as the last password login and turns off the auto-clear
            // preference if it was on.
            LoginPrefs.setLastUcidAccount(loginInfo.getUserName());
            if(LoginPrefs.isAutoClear())
            {
                LoginPrefs.setAutoClear(false);
            }
            JSONObject jsonResult = result.getData();
            try
            {
                // getInt and getString throw when ucid, sid or timeout is missing. The catch then
                // keeps the fields already assigned, leaves loggedIn unchanged and saves no
                // history.
                AccountState.ucid = jsonResult.getInt("ucid");
                AccountState.nickname = jsonResult.optString("nickName");
                AccountState.h5Nickname = jsonResult.optString("nickName");
                Bundle bundle = new Bundle();
                bundle.putInt("ucid", AccountState.ucid);
                // setSid restarts the heartbeat with the server's timeout, which needRefreshLogin
                // treats as seconds.
                setSid(jsonResult.getString("sid"), jsonResult.getInt("timeout"));
                AccountState.currentLogin = loginInfo;
                AccountState.userName = loginInfo.getUserName();
                // Passes the password as it was sent in the request: RSA-encrypted for encrypt
                // type 0, as received for type 1.
                saveUcidHistory(loginInfo, loginRequest.getPassword());
                AccountState.loggedIn = true;
                AccountState.pendingLogout = false;
                // debugMode is the value saveUcidHistory has just set, so the cache is cleared
                // only when that method found a remembered saved record.
                if(AccountState.debugMode)
                {
                    LoginPrefs.clearCache();
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                Logger.error("LoginCtrl", "ucLogin", jsonResult.toString());
            }
        }
        else if(result.getCode() == 101)
        {
            // Code 101 is a wrong account or password, so a remembered record for this account has
            // its remember flag cleared and is saved again.
            LoginRecord record = loadAccountRecord(loginInfo.getUserName());
            if(record != null)
            {
                if(record.isRemember())
                {
                    record.setRemember(false);
                    saveLoginRecord(record);
                }
            }
            // Server codes are replaced by user-facing messages, and 101 and 102 share the same
            // text.
            result = ApiResult.failure(101, "账号或密码错误，请重新输入");
        }
        else if(result.getCode() == 102)
        {
            result = ApiResult.failure(102, "账号或密码错误，请重新输入");
        }
        else if(result.getCode() == -3)
        {
            result = ApiResult.failure(-3, "网络错误，请稍后再试");
        }
        else if(result.getCode() == 133)
        {
            // Code 133 first refreshes the RSA key. Only a type-0 password, which this method
            // encrypts itself, can be re-encrypted and resent; a type-1 password is sent as
            // received, so the user is asked to enter it again.
            if(RsaUtils.refreshKey())
            {
                if(loginInfo.getPasswordEncryptType() == 0)
                {
                    // Example: from login, retry is 1, so the first 133 recurses with retry 0; a
                    // second 133 reaches this test with 0 and ends with code -5.
                    if(retry > 0)
                    {
                        //重试加密
                        result = loginWithRetry(retry - 1, loginInfo, webView);
                    }
                    else
                    {
                        result = ApiResult.failure(-5, "网络没有响应，请稍后再试");
                    }

                }
                else
                {
                    result = ApiResult.failure(101, "验证失败，请重新输入密码！");
                }

            }
            else
            {
                result = ApiResult.failure(-5, "网络没有响应，请稍后再试");
            }

        }
        else if(result.getCode() == 134)
        {
            if(loginInfo.getPasswordEncryptType() == 1)
            {
            }
            result = ApiResult.failure(101, "验证失败，请重新输入密码！");
        }
        else if(result.getCode() == 10)
        {
            result = ApiResult.failure(10, "请求参数错误");
        }
        else if(result.getCode() == -11 || result.getCode() == 12 || result.getCode() == 13)
        {
            result = result;
        }
        else if(result.getCode() == 99)
        {
            // Code 99 is reported as -5 with the same no-response message used when a retry runs
            // out; codes not listed here are returned as the server sent them.
            result = ApiResult.failure(-5, "网络没有响应，请稍后再试");
        }
        return result;
    }

    /**
     * Builds the ucid password-login request. A type-0 password goes through RsaUtils.encrypt, a
     * type-1 password is copied as it is, and any other type throws.
     */
    private static LoginRequest packLoginData(LoginInfo loginInfo) throws Exception
    {
        LoginRequest loginRequest = new LoginRequest();

        loginRequest.setUserName(loginInfo.getUserName());
        String password = null;
        if(loginInfo.getPasswordEncryptType() == 0)
        {
            try
            {
                password = RsaUtils.encrypt(1, loginInfo.getPassword());
                // An empty cipher text counts as a failure. The throw inside the try is caught
                // just below and replaced with the same message, so every encryption problem
                // surfaces as one error.
                if(StringUtils.isNotEmpty(password))
                {
                    loginRequest.setPassword(password);
                }
                else
                {
                    throw  new Exception("账号或密码错误，请重新输入");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Logger.error("LoginCtrl", "packLoginData", "密码采用RSA加密失败");
                throw  new Exception("账号或密码错误，请重新输入");
            }


        }
        else if(loginInfo.getPasswordEncryptType() == 1)
        {
            loginRequest.setPassword(loginInfo.getPassword());
        }
        else
        {
            Logger.error("LoginCtrl", "packLoginData", "H5传递过来的密码加密类型有误");
            throw  new Exception("密码加密类型有误");
        }
        loginRequest.setLoginStep(loginInfo.getLoginStep());
        // The request's login type is always 1 here, whatever the LoginInfo type is.
        loginRequest.setLoginType(1);
        String imageCaptcha = loginInfo.getImageCaptcha();
        // The image captcha text, when present, travels in the request's token field.
        if(StringUtils.isNotEmpty(imageCaptcha))
        {
            loginRequest.setToken(imageCaptcha);
        }

        return loginRequest;
    }

    /**
     * Writes the history record after a successful password login. encodePwd is the password as
     * sent to the server; whether it is stored depends on the encrypt type, rememberMe and the
     * record already saved for this user. AccountState.debugMode and channel are reset first, so
     * only the branches that find a remembered saved record set them.
     */
    private static void saveUcidHistory(LoginInfo loginInfo, String encodePwd)
    {
        LoginRecord loginRecord;
        loginRecord = new LoginRecord();
        String userName = loginInfo.getUserName();
        String clearPwd = loginInfo.getPassword();
        boolean rememberMe = loginInfo.isRememberMe();
        AccountState.debugMode = false;
        AccountState.channel = "";
        LoginRecord savedRecord = loadAccountRecord(userName);
        // Type 1 never stores the password just used: with rememberMe it becomes NO_PASSWORD, and
        // the remember flag is set only if the saved record already had it.
        if(loginInfo.getPasswordEncryptType() == 1)
        {
            loginRecord.setAccount(userName);
            loginRecord.setTime(System.currentTimeMillis());
            if(savedRecord != null && savedRecord.isRemember())
            {
                //如果本地记录中，记住密码的标识true
                //所以如果这次也勾选记住密码那么更新密码为无(noPwd)
                loginRecord.setRemember(true);
                AccountState.debugMode = true;
                AccountState.channel = savedRecord.getEncodedPassword();
                if(rememberMe)
                {
                    loginRecord.setPassword(LoginRecord.NO_PASSWORD);
                }
            }
            else
            {
                if(rememberMe)
                {
                    loginRecord.setPassword(LoginRecord.NO_PASSWORD);
                }
            }
        }
        else if(loginInfo.getPasswordEncryptType() == 0)
        {
            // Type 0 with no saved record keeps the encrypted password only when rememberMe is set
            // and the password is non-empty.
            if(savedRecord == null)
            {
                loginRecord.setAccount(userName);
                loginRecord.setTime(System.currentTimeMillis());
                if(rememberMe && StringUtils.isNotEmpty(encodePwd))
                {
                    loginRecord.setPassword(encodePwd);
                }
            }
            else
            {
                if(savedRecord.isRemember())
                {
                    String saveEncodePwd = savedRecord.getEncodedPassword();
                    // When the typed password equals the saved encoded value, the record gets
                    // NO_PASSWORD and remember only with rememberMe. Any other password is stored
                    // freshly encrypted, as in the no-record case.
                    if(StringUtils.isNotEmpty(saveEncodePwd) && StringUtils.isNotEmpty(clearPwd)
                            && saveEncodePwd.equals(clearPwd)
                      )
                    {
                        loginRecord.setAccount(userName);
                        loginRecord.setTime(System.currentTimeMillis());
                        /**
                         * 开启调试模式
                         */
                        AccountState.debugMode = true;
                        AccountState.channel = saveEncodePwd;
                        if(rememberMe)
                        {
                            loginRecord.setPassword(LoginRecord.NO_PASSWORD);
                            loginRecord.setRemember(true);
                        }
                    }
                    else
                    {
                        loginRecord.setAccount(userName);
                        loginRecord.setTime(System.currentTimeMillis());
                        if(rememberMe && StringUtils.isNotEmpty(encodePwd))
                        {
                            loginRecord.setPassword(encodePwd);
                        }

                    }
                }
                else
                {
                    loginRecord.setAccount(userName);
                    loginRecord.setTime(System.currentTimeMillis());
                    if(rememberMe && StringUtils.isNotEmpty(encodePwd))
                    {
                        loginRecord.setPassword(encodePwd);
                    }
                }
            }


        }
        else
        {
            // Unknown encrypt types save nothing. packLoginData rejects them before a request is
            // sent, so a login through loginWithRetry does not reach this branch.
            Logger.error("LoginCtrl", "saveUcidHistory", "登录时传递过来的密码加密类型有误，客户端可能被破解");
            return;
        }
        saveLoginRecord(loginRecord);
    }

    /**
     * Returns the saved password-login record for the account; callers check for null before using
     * it.
     */
    private static LoginRecord loadAccountRecord(String account)
    {
        return AccountStore.getHistory().getRecord(account);
    }

    /**
     * Marks password login (type 0) as the last login type, flushes the cache DAO and then saves
     * the record. It returns true whatever the store does.
     */
    public static boolean saveLoginRecord(LoginRecord loginRecord)
    {
        LoginPrefs.setLoginType(0);
        Logger.info("LoginCtrl", "saveUcidRecord", "更新ucid登录历史");
        HistoryStore historyStore = AccountStore.getHistory();
        CacheDao cacheDao = AccountStore.getCacheDao();
        cacheDao.flush();
        historyStore.save(loginRecord);
        return true;
    }

    /**
     * Type 1 login sends nothing and always succeeds with an empty payload, leaving AccountState
     * untouched.
     */
    private static synchronized ApiResult emptyLogin(LoginInfo loginInfo)
    {
        return ApiResult.success("");
    }

    /**
     * Stores a new sid and restarts the heartbeat. A null or empty sid is ignored and the old
     * timer keeps running. onSidChanged is called only after AccountState.sid has been updated.
     */
    public static synchronized void setSid(String sid, int timeout)
    {
        Logger.info("LoginCtrl", "setCurrentSid", "保存sid");
        if(null == sid || sid.length() <= 0)
        {
            return;
        }
        AccountState.sid = sid;
        AccountController.getInstance().onSidChanged();

        // The time is stamped before the new timer starts, so the first heartbeat measures the age
        // of this sid.
        lastSidTime = System.currentTimeMillis();
        //清空上次的心跳定时器
        cancelRefreshTimer();
        // A new Timer is created each time, since a cancelled Timer cannot schedule again. The
        // task first runs one minute from now and then every 60000 ms, and it receives the sid
        // timeout in seconds.
        refreshTimer = new Timer();
        //一分钟后执行心跳操作
        refreshTimer.schedule(new HeartbeatTask(timeout),new Date(System.currentTimeMillis() + 60000), 60000);

    }

    /**
     * Decides whether the sid is due for refresh, with timeout in seconds. Example: a timeout of
     * 3600 gives a threshold of 3,600,000 − 900,000 = 2,700,000 ms, so refresh starts 45 minutes
     * after the sid was set, 15 minutes before it expires. With no network the answer is false and
     * the next call checks again.
     */
    static boolean needRefreshLogin(int timeout)
    {
        boolean result = false;
        long timeDifference = System.currentTimeMillis() - lastSidTime;
        // A negative age means the clock went backwards since lastSidTime, so the age cannot be
        // trusted and a refresh is requested without checking the network.
        if(timeDifference < 0)
        {
            Logger.info("LoginCtrl", "needRefreshLogin","时间差小于0，可能由于更改了系统时间，需要执行刷新sid操作");

            result = true;
        }
        else if(timeDifference > timeout * 1000 - 900000)
        {
            //减少15分钟，用于登录受检时间差
            if(NetworkUtils.isConnected(AccountState.appContext))
            {
                Logger.info("LoginCtrl", "needRefreshLogin","达到预定时间，执行刷新sid操作");
                result = true;
            }
            else
            {
                Logger.info("LoginCtrl", "needRefreshLogin", "网络不存在，达到刷新时间没有进行sid刷新操作");
                Logger.warn("LoginCtrl", "needRefreshLogin", "网络不存在，达到刷新时间没有进行sid刷新操作");
                result = false;
            }

        }
        return result;
    }

    /**
     * Applies a sid carried in a successful response, such as a password change. A missing sid or
     * a timeout of 0 or less leaves the current sid and timer alone.
     */
    public static void restoreSidFromResult(ApiResult result)
    {
        if(result != null && result.isSuccess())
        {
            JSONObject jsonObject = result.getData();
            String sid = JsonUtils.getString(jsonObject, "sid", "");
            int timeout = JsonUtils.getInt(jsonObject, "timeout", 0);
            if(null != sid && sid.length() > 0 && timeout > 0)
            {
                setSid(sid, timeout);
            }
        }
    }

    /**
     * Renews the session and returns true only on a successful result. After an earlier failed
     * background relogin it retries the relogin directly. Otherwise it calls refreshLogin with the
     * current sid, falls back to backgroundLogin when the server reports the sid invalid, and only
     * logs other failures.
     */
    static boolean refreshSid()
    {
        RefreshRequest request = new RefreshRequest();
        request.setSid(AccountState.sid);
        ApiResult result = null;
        if(backgroundLoginFailed)
        {
            result = backgroundLogin();
        }
        else
        {
            result = ApiClient.call("account.refreshLogin", request, AppState.appId);
            if(result.isSuccess())
            {
                JSONObject data = result.getData();
                try
                {
                    // A success that lacks sid or timeout is logged, keeps the old sid and still
                    // returns true.
                    setSid(data.getString("sid"), data.getInt("timeout"));
                }
                catch(JSONException e)
                {
                    Logger.error("LoginCtrl", "refreshLogin", data.toString());
                }
            }
            else
            if(result.isSidInvalid())
            {
                Logger.info("LoginCtrl", "refreshLogin", "sid刷新失败，服务器返回sid失效。 无效的SID为" + AccountState.sid);
                result = backgroundLogin();
            }
            else
            {
                //1.只通知一次
                //2.其他类型的情况无需通知用户,打印操作日志
                if(!protocolErrorLogged)
                {
                    Logger.info("LoginCtrl", "refreshLogin", "sid刷新失败，不是SDK Server协议响应");
                    protocolErrorLogged = true;
                }
            }
        }
        // backgroundLogin returns null when the current login cannot be replayed, and null counts
        // as failure.
        return result != null ? result.isSuccess() : false;
    }

    /**
     * Replays the current login from saved credentials: the history password for type 0, the
     * account ticket for type 3 and the QQ ticket for 301. An empty credential stops the heartbeat
     * and returns a failure.
     */
    private static ApiResult backgroundLogin()
    {
        Logger.info("LoginCtrl", "backgroundLogin", "执行后台登录");
        ApiResult result = null;
        // && binds tighter than ||, so this skips the relogin and returns null when there is no
        // login yet or its type is not 0, 3 or 301, for example 1.
        if(AccountState.currentLogin == null || AccountState.currentLogin.getLoginType() != 0 && AccountState.currentLogin.getLoginType() != 3 && AccountState.currentLogin.getLoginType() != 301)
        {
            Logger.info("LoginCtrl", "backgroundLogin", "不满足后台登录条件，忽略后台登录。");
        } else
        {
            if(AccountState.currentLogin.getLoginType() == 0)
            {
                String password = getCredential(AccountState.currentLogin.getUserName(), 0);
                if(TextUtils.isEmpty(password))
                {
                    cancelRefreshTimer();
                    return ApiResult.failure(101, "密码为空！");
                }
                // The stored password is sent as type 1, so packLoginData forwards it without RSA
                // encryption, at login step 2. The LoginInfo held in AccountState.currentLogin is
                // changed in place.
                AccountState.currentLogin.setPassword(password);
                AccountState.currentLogin.setPasswordEncryptType(1);
                AccountState.currentLogin.setLoginStep(2);
                result = loginWithRetry(1, AccountState.currentLogin, false);
            } else
            if(AccountState.currentLogin.getLoginType() == 3)
            {
                String token = getCredential(AccountState.currentLogin.getUserName(), 3);
                if(TextUtils.isEmpty(token))
                {
                    cancelRefreshTimer();
                    return ApiResult.failure(140, "ticket 为空！");
                }
                AccountState.currentLogin.setToken(token);
                AccountState.currentLogin.setLoginStep(2);
                result = ticketLogin(AccountState.currentLogin, false);
            } else
            if(AccountState.currentLogin.getLoginType() == 301)
            {
                String token = getCredential(AccountState.currentLogin.getUserName(), 301);
                if(TextUtils.isEmpty(token))
                {
                    cancelRefreshTimer();
                    return ApiResult.failure(140, "ticket 为空！");
                }
                AccountState.currentLogin.setToken(token);
                AccountState.currentLogin.setLoginStep(2);
                result = qqLogin(AccountState.currentLogin, false);
            }
            // Codes 101, 139 and 140 stop the heartbeat and leave backgroundLoginFailed as it was,
            // so no further automatic relogin runs until a new sid starts a timer. Any other
            // failure sets backgroundLoginFailed, so the next refreshSid retries the relogin.
            if(result.getCode() == ApiResult.CODE_SUCCESS)
            {
                backgroundLoginFailed = false;
            } else
            {
                switch(result.getCode())
                {
                case 101:
                case 139:
                case 140:
                    cancelRefreshTimer();
                    return result;

                default:
                    backgroundLoginFailed = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Changes the password, with both values RSA-encrypted. retry bounds how many times a code-133
     * response may refresh the key and resend. On success the returned sid is applied, and if the
     * last login type was 0 the history record is replaced with the new encrypted password and
     * remember switched off.
     */
    public static ApiResult changePassword(int retry, String oldPassword, String newPassword)
    {
        ApiResult apiResult = null;
        ChangePasswordRequest changePasswordRequest = null;
        try
        {
            changePasswordRequest = constructChangePasswordData(oldPassword, newPassword);
        }
        catch(Exception e)
        {
            // An encryption failure is returned as an error without sending a request.
            return ApiResult.error(e.getMessage());
        }
        apiResult = ApiClient.call("account.changePassword", changePasswordRequest, AppState.appId);
        if(apiResult.isSuccess())
        {
            // Any sid in the response restarts the heartbeat through setSid.
            restoreSidFromResult(apiResult);
            AccountState.loggedIn = true;
            AccountState.pendingLogout = false;
            switch (LoginPrefs.getLoginType())
            {
                case 0:
                    LoginRecord loginRecord = new LoginRecord();
                    // Without a saved user name, the ucid number becomes the record's account.
                    if(StringUtils.isNotEmpty(AccountState.userName))
                    {
                        loginRecord.setAccount(AccountState.userName);
                    }
                    else
                    {
                        loginRecord.setAccount(String.valueOf(AccountState.ucid));
                    }

                    loginRecord.setPassword(changePasswordRequest.getNewPassword());
                    loginRecord.setRemember(false);
                    loginRecord.setTime(System.currentTimeMillis());

                    // saveLoginRecord flushes the cache and sets the login type to 0 again;
                    // debugMode and channel are reset afterwards.
                    saveLoginRecord(loginRecord);
                    AccountState.debugMode = false;
                    AccountState.channel = "";
                    break;
                default:
                    break;
            }
        }
        else if(apiResult.getCode() == 133)
        {
            // Unlike loginWithRetry, retry is checked before the key is refreshed, so with retry 0
            // the key is never refreshed.
            if(retry > 0)
            {
                if(RsaUtils.refreshKey())
                {
                    apiResult = changePassword(retry - 1, oldPassword, newPassword);
                }
                else
                {
                    apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
                }
            }
            else
            {
                apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
            }
        }
        else if(apiResult.getCode() == 134)
        {
            apiResult = ApiResult.error("安全验证失败，请联系客服。");
        }
        return apiResult;
    }

    /**
     * The new password goes through RsaUtils.encrypt with 1 and the old one with 2. The current
     * session's sid is attached and type is always 1. Any exception is logged and rethrown with a
     * fixed message.
     */
    private static ChangePasswordRequest constructChangePasswordData(String oldPassword, String newPassword) throws Exception
    {
        String newPwdRSA = null;
        String oldPwdRSA = null;
        try
        {
            newPwdRSA = RsaUtils.encrypt(1, newPassword);
            oldPwdRSA = RsaUtils.encrypt(2, oldPassword);
        }
        catch(Exception e)
        {
            Logger.error("LoginCtrl", "constructionChangePasswdData", "构造修改密码请求参数出现异常 " + e.getMessage());
            throw new Exception("构造修改密码请求参数出现异常");
        }

        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest();
        changePasswordRequest.setSid(AccountState.sid);
        changePasswordRequest.setOldPassword(oldPwdRSA);
        changePasswordRequest.setNewPassword(newPwdRSA);
        changePasswordRequest.setType(1);
        return changePasswordRequest;
    }

    /**
     * Imports the login history that the server holds for this device into the local history
     * store. It returns true whenever the call succeeds, even with no uids array or with unusable
     * entries, and context is not read.
     */
    public static boolean syncUcidHistory(Context context)
    {
        UcidHistoryRequest ucidHistoryRequest = new UcidHistoryRequest();
        ApiResult apiResult = ApiClient.call("account.ucidHistoryByDevice", ucidHistoryRequest, AppState.appId);
        Logger.info("LoginCtrl", "syncUcidHistoryRemote",
                "从sdk服务器获取手机登录历史记录,结果：" + apiResult.isSuccess() + ", 响应码："  +
                        apiResult.getCode());
        boolean result = false;
        if(apiResult.isSuccess())
        {
            JSONObject data = apiResult.getData();
            JSONArray uids = JsonUtils.getArray(data, "uids", null);
            if(uids != null)
            {
                // Entries are read from last to first: with three entries, i = 0, 1, 2 reads
                // indices 2, 1, 0, so the first array entry is saved last.
                for(int i = 0; i < uids.length(); i++)
                {
                    JSONObject uid;
                    try
                    {
                        uid = uids.getJSONObject(uids.length() - i - 1);
                    }
                    catch (JSONException e)
                    {
                        // A failed read leaves uid null, and that null is passed to JsonUtils as
                        // it is.
                        uid = null;
                        e.printStackTrace();
                    }
                    String account = JsonUtils.getString(uid, "ucid", "");
                    String password = JsonUtils.getString(uid, "password", "");
                    // Entries with an empty ucid are skipped, and a non-empty password marks the
                    // record as remembered. Each save also sets the login type to 0 through
                    // saveLoginRecord.
                    if (account != null && account.length() > 0)
                    {
                        LoginRecord loginRecord = new LoginRecord();
                        loginRecord.setAccount(account);
                        loginRecord.setPassword(password);
                        loginRecord.setTime(System.currentTimeMillis());
                        if (password != null && password.length() > 0)
                        {
                            loginRecord.setRemember(true);
                        }
                        else
                        {
                            loginRecord.setRemember(false);
                        }
                        saveLoginRecord(loginRecord);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Looks up the stored credential for a login type: the history password for 0, the token store
     * for 1, the account DAO token for 3 and the QQ ticket in preferences for 301. It returns an
     * empty string when no record exists or the type is unknown; for types 0, 1 and 3 a null
     * stored in an existing record is returned as it is.
     */
    public static String getCredential(String account, int loginType)
    {
        String credential = "";
        switch(loginType)
        {
            case 0:
            {
                HistoryStore historyStore = AccountStore.getHistory();
                LoginRecord loginRecord = historyStore.getRecord(account);
                if(null != loginRecord)
                {
                    credential = loginRecord.getPassword();
                }
                break;
            }
            case 1:
            {
                TokenRecord tokenRecord = AccountStore.getTokenStore().getRecord(account);
                if(null != tokenRecord)
                {
                    credential = tokenRecord.getToken();
                }
                break;
            }
            case 3:
            {
                AccountDao accountDao = AccountStore.getAccountDao();
                AccountRecord accountRecord = accountDao.getRecord(account);
                if(null != accountRecord)
                {
                    credential = accountRecord.getToken();
                }

                break;
            }
            case 301:
            {
                // The account is ignored for type 301, since only one QQ ticket is kept.
                credential = LoginPrefs.getQqTicket();
                if(credential == null)
                {
                    credential = "";
                }
                break;
            }

        }
        return credential;
    }

    public static void cancelRefreshTimer()
    {
        // Does nothing when no timer is held, and clearing the field makes later calls no-ops.
        if(refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Adds the account when is_check_captcha is true and removes it otherwise; the set ignores
     * duplicates, so repeated responses keep one entry.
     */
    private static void updateCaptchaAccount(String account, boolean is_check_captcha){
        if(captchaAccounts == null) {
            captchaAccounts = new HashSet();
        }
        if(is_check_captcha) {
            if(captchaAccounts.contains(account) == false) {
                captchaAccounts.add(account);
            }
        } else {
            if(captchaAccounts.contains(account)) {
                captchaAccounts.remove(account);
            }
        }
    }

    /**
     * Returns false before any captcha response has been recorded and for an empty account.
     * Otherwise it reports the mark left by the latest password-login response for that account.
     */
    public static boolean isNeedCaptcha(String account){
        boolean result = false;
        if(captchaAccounts == null) {
            Logger.info("LoginCtrl", "isNeedCaptcha", "checkCaptchaAccounts is null");
        } else if(StringUtils.isEmpty(account)) {
            Logger.info("LoginCtrl", "isNeedCaptcha", "account is null");
        }
        else {
            result = captchaAccounts.contains(account);
        }
        return result;
    }

    /**
     * Requests an SMS code for the mobile number, attaching the captcha code only when one is
     * given. Code 99 becomes -5 with the no-response message, and everything else passes through.
     */
    public static ApiResult sendSmsCode(String mobile, String captchaCode)
    {
        SendSmsRequest sendSmsRequest = new SendSmsRequest();
        sendSmsRequest.setPhone(mobile);
        if(StringUtils.isNotEmpty(captchaCode))
        {
            sendSmsRequest.setCaptchaCode(captchaCode);
        }
        ApiResult apiResult = ApiClient.call("account.sendSmsCode", sendSmsRequest, DeviceInfo.extraInfo);
        Logger.info("LoginCtrl", "sendSmsCode", "请求发送短信验证码，手机号："+  mobile + ",响应码：" + apiResult.getCode());
        if(apiResult.getCode() == 99)
        {
            apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
        }
        return apiResult;
    }

    /**
     * SMS code login sends the user name as the phone, the captcha code as the code field and the
     * image captcha field as the account id. On success the returned ticket is saved under login
     * type 3, which lets backgroundLogin replay it later as a ticket login.
     */
    private static synchronized ApiResult mobileLogin(LoginInfo loginInfo, boolean webView)
    {
        SmsCodeLoginRequest smsCodeLoginRequest = new SmsCodeLoginRequest();
        smsCodeLoginRequest.setPhone(loginInfo.getUserName());
        smsCodeLoginRequest.setCaptchaCode(loginInfo.getCaptchaCode());
        smsCodeLoginRequest.setAccountId(loginInfo.getImageCaptcha());
        currentRequest = new ApiClient();
        ApiResult apiResult = currentRequest.execute("account.smsCodeLogin", smsCodeLoginRequest, DeviceInfo.extraInfo);
        currentRequest = null;
        Logger.info("LoginCtrl", "mobileLogin" , "执行mobile登录，手机号：" + loginInfo.getUserName() +
                        ",登录结果：" + apiResult.getCode() + ",登录响应码：" + apiResult.getCode());
        if(apiResult.isSuccess())
        {
            backgroundLoginFailed = false;
            if(LoginPrefs.isAutoClear())
            {
                LoginPrefs.setAutoClear(false);
            }
            JSONObject result = apiResult.getData();
            try
            {
               // applyLoginResult throws when sid or timeout is missing, and the ticket is then
               // not saved.
               applyLoginResult(loginInfo,result);
               String ticket = result.optString("ticket");
               saveAccountHistory(loginInfo.getUserName(), ticket, 3);
            }
            catch(JSONException e)
            {
                Logger.error("LoginCtrl", "mobileLogin", result.toString());
            }
        }
        else if(apiResult.getCode() == 99)
        {
            apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
        }
        return apiResult;
    }

    /**
     * Saves a token history record and records the last login type and mobile account. Both the
     * save and the flush always run, and the result is true only when both report success.
     */
    private static boolean saveAccountHistory(String account, String token, int loginType)
    {
        Logger.info("LoginCtrl", "saveAccountHistory", "更新登录历史");
        boolean result = false;
        LoginPrefs.setLoginType(loginType);
        LoginPrefs.setLastMobileAccount(account);
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.setAccount(account);
        accountRecord.setToken(token);
        accountRecord.setType(0);
        accountRecord.setTime(System.currentTimeMillis());
        AccountDao accountDao = AccountStore.getAccountDao();
        CacheDao cacheDao = AccountStore.getCacheDao();
        boolean saveResult = accountDao.save(accountRecord);
        boolean flushResult = cacheDao.flush();
        if(saveResult && flushResult)
        {
            result = true;
        }
        return result;
    }

    /**
     * Ticket login with the token saved earlier. On success the same ticket is saved again under
     * the LoginInfo's type, which updates the record's time.
     */
    private static synchronized ApiResult ticketLogin(LoginInfo loginInfo, boolean webView)
    {
        TicketLoginRequest ticketLoginRequest = new TicketLoginRequest();
        ticketLoginRequest.setUserName(loginInfo.getUserName());
        ticketLoginRequest.setTicket(loginInfo.getToken());
        ticketLoginRequest.setAccountId(loginInfo.getImageCaptcha());
        currentRequest = new ApiClient();
        ApiResult apiResult = currentRequest.execute("account.ticketLogin", ticketLoginRequest, DeviceInfo.extraInfo);
        currentRequest = null;
        Logger.info("LoginCtrl", "ticketLogin", "执行ticket登录，账号：" + loginInfo.getUserName() +
                ",登录结果：" + apiResult.getCode() + ",登录响应码：" + apiResult.getCode());
        if(apiResult.isSuccess())
        {
            backgroundLoginFailed = false;
            if(LoginPrefs.isAutoClear())
            {
                LoginPrefs.setAutoClear(false);
            }
            JSONObject result = apiResult.getData();
            try
            {
                applyLoginResult(loginInfo,result);
                saveAccountHistory(loginInfo.getUserName(), loginInfo.getToken(), loginInfo.getLoginType());
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if(apiResult.getCode() == 99)
        {
            apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
        }
        return apiResult;
    }

    /**
     * QQ login sends the access token and, in the open id field, the LoginInfo token. On success
     * the returned ticket, the access token and the nickname go to preferences under type 301. The
     * user name is replaced by the ucid string before applyLoginResult, so AccountState.userName
     * becomes the ucid.
     */
    private static synchronized ApiResult qqLogin(LoginInfo loginInfo, boolean webView)
    {
        QqLoginRequest qqLoginRequest = new QqLoginRequest();
        qqLoginRequest.setAccessToken(loginInfo.getAccessToken());
        qqLoginRequest.setOpenId(loginInfo.getToken());
        final ApiClient apiClient = new ApiClient();
        currentRequest = apiClient;
        ApiResult apiResult = apiClient.execute("account.qqLogin", qqLoginRequest, DeviceInfo.extraInfo);
        currentRequest = null;
        Logger.info("LoginCtrl", "qqLogin", "执行qq号登录，token：***" +
                ",登录结果：" + apiResult.getCode() + ",登录响应码：" + apiResult.getCode());
        if(apiResult.isSuccess())
        {
            backgroundLoginFailed = false;
            if(LoginPrefs.isAutoClear())
            {
                LoginPrefs.setAutoClear(false);
            }
            JSONObject result = apiResult.getData();
            try
            {
                LoginPrefs.setLoginType(301);
                LoginPrefs.setQqToken(loginInfo.getAccessToken());
                LoginPrefs.setQqTicket(result.optString("ticket"));
                LoginPrefs.setQqNickname(result.optString("nickName"));
                // optInt yields 0 when ucid is missing, which gives the user name "0".
                loginInfo.setUserName(String.valueOf(result.optInt("ucid")));
                applyLoginResult(loginInfo,result);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Codes 10, 139 and 140 erase the stored QQ ticket, so a later backgroundLogin finds
            // it empty and stops with 140.
            if(apiResult.getCode() == 10 || apiResult.getCode() == 139 || apiResult.getCode() == 140)
            {
                LoginPrefs.setQqTicket("");
            }
            if(apiResult.getCode() == 99)
            {
                apiResult = ApiResult.failure(-5, "网络没有响应，请稍后再试");
            }
        }
        return apiResult;
    }

    /**
     * Shared success step for SMS, ticket and QQ logins: ucid and nickname are read leniently, sid
     * and timeout strictly. A missing sid or timeout throws after ucid and nickname are set but
     * before currentLogin, loggedIn and onLoginSuccess, so the session is not marked as logged in.
     */
    private static void applyLoginResult(LoginInfo loginInfo, JSONObject jsonObject)
            throws JSONException{
        AccountState.ucid = jsonObject.optInt("ucid");
        AccountState.nickname = jsonObject.optString("nickName");
        AccountState.h5Nickname = jsonObject.optString("nickName");
        setSid(jsonObject.getString("sid"), jsonObject.getInt("timeout"));
        AccountState.currentLogin = loginInfo;
        AccountState.userName = loginInfo.getUserName();
        AccountState.loggedIn = true;
        AccountState.pendingLogout = false;
        AccountController.getInstance().onLoginSuccess();
    }

}
