/*
 * Login callback for the phone ticket page; it shows a progress dialog while the request runs and
 * then acts on the server result. On failure it builds a CaptchaVerifier for the phone number.
 * Depending on the code, it then reloads the captcha, opens the SMS-code page or shows the server
 * message, and finally marks the state unlogged. On success it closes the account pages and,
 * unless in web-login mode, opens the account manager, then marks the state logged in.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;
import android.view.View;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginMode;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.a.sdk.ToastLevel;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轻松登录回调
 *
 */
class TicketLoginCallback implements AccountCallback {
    final TicketLoginPage page;
    final Dialog progressDialog;

    @Override
    public void onResult(Object resp1, Object resp2) {
        // The first argument must be an ApiResult and the second the LoginInfo that was sent;
        // other types throw ClassCastException.
        handleLoginResponse((ApiResult) resp1, (LoginInfo) resp2);
    }

    @Override
    public void onStart() {
        DialogUtil.showDialog(progressDialog);
    }

    @Override
    public void onFinish() {
        DialogUtil.dismissDialog(progressDialog);
    }

    public void handleLoginResponse(ApiResult response, LoginInfo ticketLogin) {
        Logger.log("zz ticket --response> response code = " + response.getCode());
        if (response == null || !response.isSuccess()) {
            // The verifier is bound to the captcha area and phone number and is built for every
            // failure, but only the captcha and SMS codes post it.
            CaptchaVerifier verifier = new CaptchaVerifier(
                    page.captchaLayout,
                    ticketLogin.getUserName(), LoginType.TicketLogin);
            // Codes 13 and 12 reload the captcha in the background; the toast then asks for a
            // captcha on 13 and reports a wrong captcha on 12.
            if (response.getCode() == 13
                    || response.getCode() == 12) {
                BackgroundExecutor.post(new CaptchaShowTask(this, verifier));
                if (response.getCode() == 13) {
                    SystemUtils.showToast("请输入验证码!");
                }else {
                    SystemUtils.showToast("验证码输入错误!");
                }
            } else if (response.getCode() == 139 || response.getCode() == 140) {
                // For 139 or 140 the captcha is reloaded only when its area is already visible.
                if (page.captchaLayout.getVisibility() == View.VISIBLE) {
                    BackgroundExecutor.post(new SmsCodeTask(this, verifier));
                }
                // With the disableSmsCode flag set, phone login is reported unavailable; otherwise
                // the SMS-send page opens with the phone number and isNeedCaptcha false, then the
                // server message is shown.
                boolean disableSmsCode = FlagStore.isFlag("disableSmsCode");

                if (disableSmsCode) {
                    SystemUtils.showToast("很抱歉，手机号登录暂不可用");
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("phonenum", ticketLogin.getUserName());
                        json.put("isNeedCaptcha", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (disableSmsCode) {
                        AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG, json);
                    } else {
                        AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, json);
                    }
                    SystemUtils.showToast(response.getMessage());
                }
            } else {
                // Other codes show the server's message.
                if (response.getCode() != 13) {
                    SystemUtils.showToast(response != null ? response.getMessage() : "登录频繁!");
                } else {
                    SystemUtils.showToast(response != null ? response.getMessage() : "服务器无响应!");
                }
            }
            // This runs after any page switch above, so every failure ends with the unlogged
            // state.
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
        } else {
            SystemUtils.showToast("登录成功", ToastLevel.SUCCESS);
            // In web-login mode the pages close without opening the account manager, and
            // setLoginSucceeded is passed false.
            if (AccountController.getInstance().getLoginMode() == LoginMode.WEB_LOGIN) {
                LoginFacade.setLoginSucceeded(false);
                // closePage receives the current account page count, as every close in this flow
                // does.
                int i =  AccountController.getInstance().getAccountPageCount() ;
                AccountController.getInstance().closePage(i);
            } else {
                int i =  AccountController.getInstance().getAccountPageCount() ;
                AccountController.getInstance().closePage(i);
                AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_MANAGER, null);

            }
            // Set only after the pages have been closed and switched.
            AccountController.getInstance().setLoginState(LoginState.LOGINED);
        }
    }

    TicketLoginCallback(TicketLoginPage page, Dialog dialog) {
        this.page = page;
        progressDialog = dialog;
    }
}
