/*
 * Handles the reply to an SMS code request sent from SmsLoginDialog, showing and hiding the
 * progress dialog around it. Success switches the event bus to the SMS code login dialog with the
 * phone number. Code 13 opens the SMS code send page with a JSON parameter that makes that page
 * show its captcha section and request a captcha.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONException;
import org.json.JSONObject;

class SmsSendCallback implements AccountCallback {
	final SmsLoginDialog loginDialog;
	final Dialog progressDialog;
	final String phoneNumber;

	SmsSendCallback(SmsLoginDialog loginDialog, Dialog progressDialog,
			String phoneNumber) {
		this.loginDialog = loginDialog;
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
	 * Code 12 and codes 21 and 23 show nothing. Codes 20, 22 and 24 and any other failure code
	 * show the server message as a toast.
	 */
	public void handleSendResult(ApiResult result, Object extraData) {
		if (result.isSuccess()) {
			loginDialog.eventBus.send(
					EventType.SWITCH_PAGE,
					new PageRequest(
							PageIds.PAGE_ID_ACCOUNT_SMSCODE_LOGIN_DIALOG,
							phoneNumber), 3);
		} else if (result.getCode() == 13) {
			// The keys "phonenum" and "isNeedCaptcha" must match the names read in
			// SmsCodeSendPage.onParamsSet.
			JSONObject json = new JSONObject();
			try {
				json.put("phonenum", phoneNumber);
				json.put("isNeedCaptcha", true);
			} catch (JSONException e) {
				// If a put fails, the stack trace is printed and the page still opens with
				// whatever fields were added.
				e.printStackTrace();
			}
			AccountController.getInstance().showPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND,
					json);
		} else if (result.getCode() != 12) {

			if (result.getCode() == 20
					|| result.getCode() == 22
					|| result.getCode() == 24) {
				SystemUtils.showToast((result != null) ? result
						.getMessage() : "请求短信验证码过于频繁，请稍后再试");
			} else if (result.getCode() != 21
					&& result.getCode() != 23) {

				SystemUtils.showToast((result != null) ? result
						.getMessage() : "发送失败!");

			}
		}
	}
}
