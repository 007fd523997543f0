/*
 * Registers a new account with the server and, on success, turns the reply into the current
 * session. register checks the network, builds a request with an RSA-encrypted password through
 * buildRegisterRequest, calls the account.register service and records whether the server wants a
 * captcha. On success it stores sid and ucid in AccountState and saves a login history entry
 * through saveUcidRecord. Failure codes are mapped to results for the user, and code 133 triggers
 * a key refresh and a retry.
 */
package cn.ixlenia.biz.account.a.controller;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.biz.account.core.storage.dao.HistoryStore;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.model.LoginRecord;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.net.request.RegisterRequest;
import cn.ixlenia.biz.account.core.prefs.LoginPrefs;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.core.util.crypto.RsaUtils;
import cn.ixlenia.biz.account.a.sdk.AppState;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * 注册管理器
 *
 *
 */
public class RegisterController {

    /**
     * Session details from the last successful registration, written only by register after the
     * server reply parses.
     */
    private static int ucid;
    private static String sourceName;
    private static String sessionId;
    private static int sessionTimeout;
    private static String loginName;
    /**
     * Mirrors the server's isCheckCaptcha field from the latest register reply: 0 clears it, 1
     * sets it, and any other value leaves it as it was.
     */
    private static boolean captchaRequired = false;

    /**
     * retryCount bounds how many times a code 133 reply may refresh the RSA key and resend; each
     * retry is a recursive call with one less.
     */
    public static ApiResult register(int retryCount, LoginRequest loginRequest) {

        ApiResult apiResult = null;
        // With no network the server is never called, and the result is an error carrying a
        // message for the user.
        if (!NetworkController.isNetworkAvailable()) {
            apiResult = ApiResult.error("网络错误，请稍后再试");
        } else {
            RegisterRequest registerRequest;
            try {
                registerRequest = buildRegisterRequest(loginRequest);
            } catch (Exception e) {
                // Any failure while building the request, such as password encryption, ends here
                // with that exception's message as the error text.
                return ApiResult.error(e.getMessage());
            }

            apiResult = ApiClient.call("account.register", registerRequest,
                    AppState.appId);
            JSONObject apiResultJsonObject = null;
            // The captcha flag is read before the success check, so failing replies update it too.
            if(apiResult.getData() instanceof JSONObject) {
                apiResultJsonObject =  apiResult.getData();
            }

            if(apiResultJsonObject!=null){
                int captchaRequired = apiResultJsonObject.optInt("isCheckCaptcha",0);
                if(captchaRequired == 0)
                    RegisterController.captchaRequired = false;
                else if(captchaRequired == 1){
                    RegisterController.captchaRequired = true;
                }else{
                    // 服务器提供数据错误
                    Logger.error("RegisteCtrl","register","server return isCheckCaptcha error");
                }
            }

            if (apiResult.isSuccess()) {
                // 注册成功
                if (apiResult.getData() != null
                        && !apiResult.getData().equals("")) {

                    JSONObject resultData = apiResult.getData();
                    try {
                        // getString and getInt throw if sid, timeout or ucid is missing. The
                        // exception is then logged, nothing is stored, and the server's success
                        // result is still returned.
                        String sid = resultData.getString("sid");
                        int timeout = resultData.getInt("timeout");
                        int ucid = resultData.getInt("ucid");
                        RegisterController.sourceName = "示例平台";
                        RegisterController.sessionId = sid;
                        RegisterController.ucid = ucid;
                        RegisterController.sessionTimeout = timeout;
                        RegisterController.loginName = registerRequest
                                .getLoginName();

                        LoginRecord loginHistoryDo = new LoginRecord();
                        // The history entry is named by the typed account, or by the new ucid as
                        // text when no account was entered; for example, ucid 1024 gives the name
                        // 1024.
                        loginHistoryDo.setLoginName(StringUtils.isNotEmpty(loginRequest.getAccount()) ? loginRequest.getAccount() : String.valueOf(ucid));
                        if (loginRequest.isSavePassword()) {
                            loginHistoryDo.setPassword(loginRequest.getPassword());
                        } else {
                            loginHistoryDo.setPassword(registerRequest.getLoginName());
                        }
                        // buildRegisterRequest set AccountState.debugMode from
                        // loginRequest.isSavePassword(), so here it carries the user's
                        // save-password choice.
                        loginHistoryDo.setSavePassword(AccountState.debugMode);
                        loginHistoryDo.setLoginTime(System.currentTimeMillis());

                        // These become the live session; CommonController attaches
                        // AccountState.sid to every SDK server request.
                        AccountState.sid = sid;
                        AccountState.ucid = ucid;
                        Bundle info = new Bundle();
                        info.putInt("ucid",
                                AccountState.ucid);
                        AccountState.nickname = "";

                        saveUcidRecord(loginHistoryDo);
                    } catch (JSONException e) {
                        Logger.error("RegisteCtrl", "register",
                                e.getMessage() + "`" + resultData.toString());
                    }
                }
            } else {
                // Code 133 refreshes the RSA key and retries. With retryCount 1, a first 133
                // refreshes the key and calls again with 0, and a second 133 then yields code -5
                // with the no-response message. A failed key refresh gives -5 at once.
                if (apiResult.getCode() == 133) {
                    if (retryCount > 0) {
                        if (RsaUtils.refreshKey()) {
                            return register(retryCount - 1,
                                    loginRequest);
                        } else {
                            apiResult = ApiResult.create(-5,
                                    "网络没有响应，请稍后再试");
                        }
                    } else {
                        apiResult = ApiResult.create(-5,
                                "网络没有响应，请稍后再试");
                    }
                } else if (apiResult.getCode() == 134) {
                    // Code 134 only shows a toast; the server's result is returned unchanged.
                    SystemUtils.showToast("安全验证失败，请联系客服。");
                } else {
                    // Code 99 is replaced by the same -5 no-response result; any other code passes
                    // through as the server sent it.
                    if (apiResult.getCode() == 99) {
                        apiResult = ApiResult.create(-5,
                                "网络没有响应，请稍后再试");
                    }
                }
            }
        }
        return apiResult;
    }

    /**
     * Copies the account, captcha and client fields from the login request, fixes smsFirst to 1
     * and encrypts the password. As a side effect it sets AccountState.debugMode from the
     * save-password choice, which register later reads.
     */
    public static RegisterRequest buildRegisterRequest(LoginRequest loginRequest) throws Exception {

        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.setAccount(loginRequest.getAccount()); // 用户登陆账号
        registerRequest.setCaptcha(loginRequest.getCaptcha()); // 验证码
        registerRequest.setCapSign(loginRequest.getCapSign()); // capSign
        registerRequest.setCapResult(loginRequest.getCapResult()); // capResult
        registerRequest.setClientId(loginRequest.getClientId()); // clientId
        registerRequest.setSmsFirst(1); // smsFirst
        AccountState.debugMode = loginRequest.isSavePassword();

        /** 密码部分，采用RSA加密密码 */
        try {
            String passwordRsa = RsaUtils.encrypt(1, loginRequest.getPassword());
            if (StringUtils.isNotEmpty(passwordRsa)) {
                registerRequest.setPassword(passwordRsa);
            } else {
                // The catch below takes this too, so callers only ever see the single
                // encryption-failure message, whether encryption threw or returned nothing.
                throw new Exception("密码为空，请重新输入");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("RegisteCtrl", "processRegistData", "密码采用RSA加密失败");
            throw new Exception("密码进行RSA加密时失败");
        }

        return registerRequest;
    }

    /**
     * Sets login type 0, resets the record cache and then saves the entry to the history store; it
     * always returns true.
     */
    public static boolean saveUcidRecord(LoginRecord loginRecord) {

        LoginPrefs.setLoginType(0);
        Logger.info("RegisteCtrl", "saveUcidRecord", "更新ucid登录历史");
        HistoryStore historyStorage = AccountStore.getHistoryStore();
        AccountStore.getRecordCache().reset();
        historyStorage.save(loginRecord);
        return true;
    }
}
