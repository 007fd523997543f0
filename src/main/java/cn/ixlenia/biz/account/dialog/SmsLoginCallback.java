/*
 * Handles the server reply to an SMS code login from SmsLoginDialog, showing its progress dialog
 * and branching on the ApiResult code. Success closes the account page and sets the login state to
 * LOGINED. Codes 12 and 13 switch the page to captcha entry through SmsLoginShowCaptchaTask, and
 * 137 clears the SMS code field through ClearCaptchaTask. Codes 139 and 140 reopen the SMS code
 * send page unless a flag disables SMS login. Every other reply shows the server message, and all
 * non-success paths end in UNLOGINED.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.a.sdk.ToastLevel;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.lib.task.BackgroundExecutor;

class SmsLoginCallback implements AccountCallback {
	/**
	 * Package-visible because the tasks posted here reach the page's views through it.
	 */
	final SmsLoginDialog loginPage;
	final Dialog progressDialog;

	SmsLoginCallback(SmsLoginDialog loginPage, Dialog progressDialog) {
		this.loginPage = loginPage;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onResult(Object result, Object extraData) {
		handleLoginResult((ApiResult) result, (LoginInfo) extraData);
	}

	@Override
	public void showProgress() {
		DialogUtil.showDialog(progressDialog);
	}

	@Override
	public void hideProgress() {
		DialogUtil.dismissDialog(progressDialog);
	}

	public void handleLoginResult(ApiResult result, LoginInfo extraData) {
		// The early return keeps the trailing UNLOGINED update from running after a success.
		if (result != null && result.isSuccess()) {
			SystemUtils.showToast("登录成功", ToastLevel.SUCCESS);
			
			LoginFacade.setLoginSucceeded(false);
			
			AccountController.getInstance().closePage(Integer.valueOf(AccountController.getInstance().getAccountPageCount()));
			AccountController.getInstance().setLoginState(LoginState.LOGINED);
			return;
		}

		if(result.getCode()==13 || result.getCode()==12){
			
			// extraData must be the LoginInfo of this attempt, because its user name goes to the
			// verifier and to the captcha request.
			CaptchaVerifier verifier = new CaptchaVerifier(
					loginPage.captchaLayout,
					extraData.getUserName(), LoginType.SmsCodeLogin);
			
			BackgroundExecutor.post(new SmsLoginShowCaptchaTask(this, verifier, extraData));
			if (result.getCode() == 13) {
				SystemUtils.showToast("请输入验证码!");
			} else{
				SystemUtils.showToast("验证码输入错误!");
			}
		} else if (result.getCode() == 137) {
			BackgroundExecutor.post(new ClearCaptchaTask(this));
			SystemUtils.showToast("短信验证码错误，请重新输入");
		} else if (result.getCode() == 139
				|| result.getCode() == 140) {
			// With the disableSmsCode flag set, only a toast appears. Otherwise the send page
			// opens with the user name as a String parameter, which fills its phone field.
			if (FlagStore.isFlag("disableSmsCode")) {
				SystemUtils.showToast("很抱歉，手机号登录暂不可用");
			} else {
				AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND,
						extraData.getUserName());
				SystemUtils.showToast(result.getMessage());
			}
		} else
		// 受限
		{
			if (result.getCode() != 13) {
				SystemUtils.showToast(result != null ? result.getMessage()
						: "登录频繁!");
			} else {
				SystemUtils.showToast(result != null ? result
						.getMessage() : "服务器无响应!");
			}

		}
		
		AccountController.getInstance()
				.setLoginState(LoginState.UNLOGINED);
	}

}
