/*
 * Handles the result of the password login started from the registration-success dialog.
 * showProgress and hideProgress show and hide the progress dialog it was given. On success it
 * closes the current page and sets the login state to LOGINED. On failure it shows a message and
 * sets the state to UNLOGINED.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.a.sdk.ToastLevel;
import cn.ixlenia.biz.account.session.LoginInfo;

class LoginCallback implements AccountCallback {

    final UcidRegisterSuccDialog owner;
    final Dialog progressDialog;

    LoginCallback(UcidRegisterSuccDialog owner, Dialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResult(Object obj, Object userToken) {
        // The caller must pass an ApiResult and a LoginInfo; any other types make these casts
        // throw ClassCastException.
        handleLoginResult((ApiResult) obj, (LoginInfo) userToken);
    }

    @Override
    public void showProgress() {
        DialogUtil.showDialog(this.progressDialog);
    }

    @Override
    public void hideProgress() {
        DialogUtil.hideDialog(this.progressDialog);
    }

    public void handleLoginResult(ApiResult result, LoginInfo userToken) {
        if (result.isSuccess()) {
            SystemUtils.showToast("登录成功", ToastLevel.SUCCESS);
            LoginFacade.setLoginSucceeded(false);
            // Closes whichever page is current when the result arrives, and only then moves the
            // state to LOGINED.
            AccountController.getInstance().popPage(AccountController.getInstance().currentPageId());

            AccountController.getInstance().setLoginState(LoginState.LOGINED);
        } else {
            // Codes 13 and 12 show the server's own message, and 101 shows a fixed password-error
            // text. Every other failing code also falls through to the server's message.
            if (result.getCode() == 13) {
                SystemUtils.showToast(result.getMessage());
            } else if (result.getCode() == 12) {
                SystemUtils.showToast(result.getMessage());
            } else if (result.getCode() == 101) {
                SystemUtils.showToast("密码错误，请重新输入");
            } else {
                String msg = result != null ? result.getMessage() : "登录调用失败!";
                SystemUtils.showToast(msg);
            }
            // Every failure ends here, whatever its code, so the state is UNLOGINED after any
            // unsuccessful login.
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
        }
    }
}
