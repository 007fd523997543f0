/*
 * Handles the server reply to an SMS code request made by SmsCodeSendDialog.submitSmsCode.
 * showProgress and hideProgress drive the progress dialog created for that request, and onResult
 * casts the reply to ApiResult before branching on its code. On success the event bus switches to
 * the SMS code login dialog and passes the phone number along. Codes 12 and 13 reveal the captcha
 * section through SmsLoginSubmitTask, and other failures only show a toast.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

class SmsCodeSendCallback implements AccountCallback {
	final SmsCodeSendDialog page;
	final Dialog progressDialog;
	final String phoneNumber;

	SmsCodeSendCallback(SmsCodeSendDialog page, Dialog progressDialog,
			String phoneNumber) {
		this.page = page;
		this.progressDialog = progressDialog;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void onResult(Object result, Object extraData) {
		handleSendResult((ApiResult) result, extraData);
	}

	@Override
	public void showProgress() {
		DialogUtil.showDialog(progressDialog);
	}

	@Override
	public void hideProgress() {
		DialogUtil.dismissDialog(progressDialog);
	}

	/**
	 * Codes 12 and 13 both reveal the captcha: 13 asks for a captcha and 12 reports a wrong one.
	 * Codes 20, 22, 24, 21, 23 and any other failure code show the server message.
	 */
	public void handleSendResult(ApiResult result, Object extraData) {
		if (result.isSuccess()) {
			page.eventBus.send(
					EventType.SWITCH_PAGE,
					new PageRequest(
							PageIds.PAGE_ID_ACCOUNT_SMSCODE_LOGIN_DIALOG,
							phoneNumber), 3);
		} else {

			// The verifier is bound to the dialog's captcha layout, this phone number and the
			// SendSmsCode type, so the captcha it fetches belongs to this send request.
			CaptchaVerifier verifier = new CaptchaVerifier(page.captchaLayout, phoneNumber,
					LoginType.SendSmsCode);
			// 需要验证码
			if (result.getCode() == 13 || result.getCode() == 12) {
				// Once this runs, captchaLayout is shown, so the next submitSmsCode requires a
				// non-empty captcha.
				BackgroundExecutor.post(new SmsLoginSubmitTask(this, verifier));
				if (result.getCode() == 13) {
					SystemUtils.showToast("请输入验证码!");
				} else
					SystemUtils.showToast("验证码输入错误!");
			} else if (result.getCode() != 20
					&& result.getCode() != 22
					&& result.getCode() != 24) {

				if (result.getCode() == 21
						|| result.getCode() == 23) {

					SystemUtils.showToast((result != null) ? result
							.getMessage() : "坑爹啊，发送超过限制!");

				} else {
					SystemUtils.showToast((result != null) ? result
							.getMessage() : "发送失败!");
				}

			} else {
				SystemUtils.showToast((result != null) ? result
						.getMessage() : "请求短信验证码过于频繁，请稍后再试");
			}

		}
	}
}
