/*
 * Handles the outcome of an SMS code request made from the SMS login page, keeping the progress
 * dialog up between onStart and onFinish. onResult treats its first argument as an ApiResult. On
 * success it switches to the SMS code login page with the phone. Code 13 reopens the SMS code send
 * page with a captcha request, and several other codes show the server message as a toast.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;

import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONException;
import org.json.JSONObject;

class SendSmsCallback implements AccountCallback
{
	final String phone;
	final Dialog dialog;
	final SmsLoginPage page;

	SendSmsCallback(SmsLoginPage page, Dialog dialog, String phone) {
		this.page = page;
		this.dialog = dialog;
		this.phone = phone;
	}

	@Override
	public void onResult(Object arg0, Object arg1) {
		// Any first argument that is not an ApiResult throws ClassCastException here.
		ApiResult result = (ApiResult) arg0;
		handleSendResult(result, arg1);
	}


	@Override
	public void onStart() {
		DialogUtil.showDialog(dialog);
	}


	@Override
	public void onFinish() {
		DialogUtil.dismissDialog(dialog);
	}

	public void handleSendResult(ApiResult result, Object arg1) {
		if(result.isSuccess()) {
			page.dispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_SMSCODE_LOGIN, phone), 3);
		} else {
			if(result.getCode() == 13) {
				// The phonenum and isNeedCaptcha keys are what SmsCodeSendPage.onParamsSet reads
				// to refill the phone field and start captcha verification.
				JSONObject params = new JSONObject();
				try {
					params.put("phonenum", phone);
					params.put("isNeedCaptcha", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AccountController.getInstance().switchPage(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, params);
			} else if(result.getCode() == 12) {
				// do nothing
			} else if(result.getCode() == 20 || result.getCode() == 22 || result.getCode() == 24) {
				// Codes 20, 22 and 24 toast the server message, while 12, 21 and 23 show nothing
				// at all.
				SystemUtils.showToast(result != null ? result.getMessage() : "请求短信验证码过于频繁，请稍后再试");
			} else if(result.getCode() == 21 || result.getCode() == 23) {
				// no message for these codes
			} else {
				SystemUtils.showToast(result != null ? result.getMessage() : "发送失败!");
			}
		}
	}
}
