/*
 * Reacts to the result of an SMS-code login request as its AccountCallback: onStart shows the
 * dialog, onFinish dismisses it, and onResult casts the two values and hands them to
 * handleLoginResult. A failed result picks its path by code. It may post a captcha or
 * field-clearing task through BackgroundExecutor, switch page, or only show a toast, and in every
 * case it then marks the user logged out. A success shows a toast, leaves the login page through
 * AccountController and marks the user logged in.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;

import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.a.sdk.ToastLevel;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginMode;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.lib.task.BackgroundExecutor;

/**
 * Handles the result of an SMS code login. The progress dialog is shown for the request and each
 * failure code is sent down its own path.
 */
class SmsLoginResultCallback implements AccountCallback
{
	/**
	 * Progress dialog supplied by the caller; this callback only shows it in onStart and dismisses
	 * it in onFinish.
	 */
	final Dialog dialog;
	/**
	 * Supplies captchaLayout when the server answers with code 12 or 13.
	 */
	final SmsLoginPage loginPage;

	SmsLoginResultCallback(final SmsLoginPage loginPage, final Dialog dialog) {
		this.loginPage = loginPage;
		this.dialog = dialog;
	}

	@Override
	public void onResult(Object arg0, Object arg1) {
		// These casts expect an ApiResult and a LoginInfo; any other type throws
		// ClassCastException.
		ApiResult result = (ApiResult) arg0;
		LoginInfo loginInfo = (LoginInfo)arg1;
		handleLoginResult(result, loginInfo);
	}

	@Override
	public void onStart() {
		DialogUtil.showDialog(dialog);
	}

	@Override
	public void onFinish() {
		DialogUtil.dismissDialog(dialog);
	}
	
	/**
	 * The LoginInfo is read only on the failure paths for codes 12, 13, 139 and 140, where its
	 * user name serves as the captcha key or as the send page's data.
	 */
	public void handleLoginResult(ApiResult result, LoginInfo loginInfo) {
		if(null == result || !result.isSuccess()) {
			// For codes 12 and 13, captcha verification runs on BackgroundExecutor, and each code
			// gets its own toast.
			if(result.getCode() == 12 || 13 == result.getCode()) {
				// The verifier targets the page's captchaLayout, with the user name as key and
				// SmsCodeLogin as the operation.
				CaptchaVerifier verifier = new CaptchaVerifier(loginPage.captchaLayout, loginInfo.getUserName(), LoginType.SmsCodeLogin);
				// The posted task receives this callback and the verifier; the code-specific toast
				// below follows the post in the same call.
				BackgroundExecutor.post(new SmsLoginTask(this,verifier));

				if(result.getCode() == 13) {
					SystemUtils.showToast("请输入验证码!");
				} else {
					SystemUtils.showToast("验证码输入错误!");
				}
			} else if(result.getCode() == 137) {
				// Code 137 empties the SMS code field so the user can type a fresh code.
				BackgroundExecutor.post(new ClearPhoneTask(this));
				SystemUtils.showToast("短信验证码错误，请重新输入");
			} else if(result.getCode() == 139 || result.getCode() == 140) {
				// If the disableSmsCode flag is set, only a toast is shown. Otherwise the user
				// goes back to the send page with the phone number.
				if(FlagStore.isFlag("disableSmsCode")) {
					SystemUtils.showToast("很抱歉，手机号登录暂不可用");
				} else {
					// The user name is handed over as the send page's data, and the server's own
					// message is then shown as the toast.
					AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, loginInfo.getUserName());
					SystemUtils.showToast(result.getMessage());
				}
			} else if(result.getCode() != 13) {
				SystemUtils.showToast(result != null ? result.getMessage() : "登录频繁!");
			} else {
				SystemUtils.showToast(result != null ? result.getMessage() : "服务器无响应!");
			}
			// Every failure path ends in the logged-out state.
			AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
		} else {
			SystemUtils.showToast("登录成功", ToastLevel.SUCCESS);
			// In web-login mode, only the current page is popped. Otherwise the account manager
			// page opens after the pop.
			if(AccountController.getInstance().getLoginMode() == LoginMode.WEB_LOGIN) {
				LoginFacade.setLoginSucceeded(false);
				AccountController.getInstance().popPage(AccountController.getInstance().getLastPage());
			} else {
				// The pop runs first, so the account manager page is requested after the last page
				// has been removed.
				AccountController.getInstance().popPage(AccountController.getInstance().getLastPage());
				AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_MANAGER, null);
			}
			// LOGINED is set only after the navigation calls above have returned.
			AccountController.getInstance().setLoginState(LoginState.LOGINED);
		}
	}
}
