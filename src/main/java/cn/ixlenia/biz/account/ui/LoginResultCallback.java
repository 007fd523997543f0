/*
 * Receives the outcome of a login request started from LoginPage and moves the app to the next
 * screen and LoginState. showProgress and hideProgress show and hide the dialog given at
 * construction. onResult passes its arguments on to handleLoginResult as ApiResult and LoginInfo.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.LoginType;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.session.LoginInfo;

class LoginResultCallback implements AccountCallback {
    final LoginPage host;
    final Dialog dialog;

    LoginResultCallback(LoginPage loginPage, Dialog dialog) {
        this.host = loginPage;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object result, Object data) {
        // The casts are unchecked, so arguments of other types throw ClassCastException here.
        handleLoginResult((ApiResult) result, (LoginInfo) data);
    }

    @Override
    public void showProgress() {
        DialogUtil.show(dialog);
    }

    @Override
    public void hideProgress() {
        DialogUtil.hide(dialog);
    }

    public void handleLoginResult(ApiResult result, LoginInfo loginInfo) {
        if (result.isSuccess()) {
            // On success, web logins reset LoginFacade's succeeded flag and only return to the
            // login flow, while other login types also open the account manager page; both then
            // set LOGINED.
            if (AccountController.getInstance().getLoginType() == LoginType.WEB_LOGIN) {
                LoginFacade.setLoginSucceeded(false);
                AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
            } else {
                AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
                AccountController.getInstance().openPage(cn.ixlenia.app.PageIds.PAGE_ID_ACCOUNT_MANAGER, null);
            }
            AccountController.getInstance().setState(LoginState.LOGINED);
        } else {
            // Codes 13 and 12 show the server's message, 101 shows a fixed password-error text,
            // and any other code also shows the server's message; every failure then sets
            // UNLOGINED.
            if (result.getCode() == 13) {
                SystemUtils.showToast(result.getMessage());
            } else if (result.getCode() == 12) {
                SystemUtils.showToast(result.getMessage());
            } else if (result.getCode() == 101) {
                SystemUtils.showToast("\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
            } else {
                SystemUtils.showToast(result != null ? result.getMessage() : "\u767b\u5f55\u8c03\u7528\u5931\u8d25!");
            }
            AccountController.getInstance().setState(LoginState.UNLOGINED);
        }
    }
}
