/*
 * Handles the outcome of a token login started by TicketLoginDialog. onStart shows the loading
 * dialog and onEnd dismisses it, while onCallback casts its two arguments to the server result and
 * the original request. A successful result closes the account pages and marks the user logged in.
 * On failure, codes 12 and 13 post ResetLoginFormRunnable to switch the form into captcha mode.
 * Codes 139 and 140 send the user toward SMS login unless the disableSmsCode flag is set, and any
 * other code shows the server's message. Every failure branch ends by setting the logged-out
 * state.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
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

import org.json.JSONException;
import org.json.JSONObject;

class LoginResultCallback implements AccountCallback {
    final TicketLoginDialog loginDialog;
    final Dialog loadingDialog;

    LoginResultCallback(TicketLoginDialog dialog, Dialog loadingDialog) {
        this.loginDialog = dialog;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onCallback(Object param1, Object param2) {
        // param1 must be an ApiResult and param2 the LoginInfo that was submitted; any other types
        // throw ClassCastException.
        ApiResult result = (ApiResult) param1;
        LoginInfo request = (LoginInfo) param2;
        handleLoginResult(result, request);
    }

    @Override
    public void onStart() {
        DialogUtil.showDialog(loadingDialog);
    }

    @Override
    public void onEnd() {
        DialogUtil.dismissDialog(loadingDialog);
    }

    /**
     * 处理登录首页响应内容
     */
    public void handleLoginResult(ApiResult apiResult, LoginInfo loginRequest) {
        if (apiResult != null && apiResult.isSuccess()) {
            // 登录成功
            SystemUtils.showToast("登录成功", ToastLevel.SUCCESS);
            LoginFacade.setLoginSucceeded(false);
            // Passes the controller's account page count to closePage, the same call the close
            // button and back key use.
            AccountController.getInstance().closePage(AccountController.getInstance().getAccountPageCount());
            AccountController.getInstance().setLoginState(LoginState.LOGINED);
        } else {
            // 登录失败
            CaptchaVerifier captchaVerifier = new CaptchaVerifier(loginDialog.captchaLayout, loginRequest.getUserName(), LoginType.TicketLogin);
            // Going by the toasts below, 13 prompts the user to enter a captcha and 12 reports a
            // wrong one. Both reveal the captcha section before the next submit.
            if (apiResult.getCode() == 13 || apiResult.getCode() == 12) {
                BackgroundExecutor.post(new ResetLoginFormRunnable(this, captchaVerifier, loginRequest));

                String msg;
                if (apiResult.getCode() == 13) {
                     msg = "请输入验证码!";
                } else {
                    msg = "验证码输入错误!";
                }
                SystemUtils.showToast(msg);
            } else if (apiResult.getCode() == 139 || apiResult.getCode() == 140) {
                // When disableSmsCode is set, phone login is reported as unavailable instead of
                // redirecting to SMS login.
                boolean isFlag = FlagStore.isFlag("disableSmsCode");
                if (isFlag) {
                    // 手机登录暂不可用
                    SystemUtils.showToast("很抱歉，手机号登录暂不可用");
                } else {
                    // The page argument carries the phone under phonenum with isNeedCaptcha false.
                    // A JSONException only prints a stack trace, and the page still opens with
                    // whatever keys were put.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("phonenum", loginRequest.getUserName());
                        jsonObject.put("isNeedCaptcha", false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 跳转到短信登录
                    if (isFlag) {
                        AccountController.getInstance().openPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG, jsonObject);
                    } else {
                        // The SMS send page opens with the JSON argument, and then the server's
                        // own message is shown as a toast.
                        AccountController.getInstance().openPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, jsonObject);
                    }
                    SystemUtils.showToast(apiResult.getMessage());
                }
            } else {
                String msg;
                if (apiResult.getCode() != 13) {
                    msg = apiResult != null ? apiResult.getMessage() : "登录频繁!";
                } else {
                    msg = apiResult != null ? apiResult.getMessage() : "服务器无响应!";
                }
                SystemUtils.showToast(msg);
            }

            // Runs after every failure branch, including the captcha and SMS ones, so each failed
            // attempt leaves the controller in the logged-out state.
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
        }
    }
}
