/*
 * Handles the outcome of an SMS code request sent from SmsCodeSendPage, keeping the progress
 * dialog up between onStart and onFinish. On success it switches to the SMS code login page with
 * the phone. Failure codes 13 and 12 post a CallbackRunner to BackgroundExecutor. That runner
 * holds this callback and a new captcha verifier over the page's captcha layout, and a prompt is
 * toasted. Every other failure toasts the server message.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;

import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

class SendSmsResultCallback implements AccountCallback
{
	final SmsCodeSendPage page;
	final Dialog dialog;
	final String phone;
	
	SendSmsResultCallback(SmsCodeSendPage page, Dialog dialog, String phone) {
		this.page = page;
		this.dialog = dialog;
		this.phone = phone;
	}

	@Override
	public void onResult(Object arg0, Object arg1)
	{
		ApiResult result = (ApiResult) arg0;
		handleSendResult(result, arg1);
	}


	@Override
	public void onStart()
	{
		DialogUtil.showDialog(dialog);
	}


	@Override
	public void onFinish()
	{
		DialogUtil.dismissDialog(dialog);
	}

	public void handleSendResult(ApiResult result, Object arg1)
	{
		if(result.isSuccess())
		{
			page.dispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_SMSCODE_LOGIN, phone), 3);
		}else{
			// A verifier is built on every failure, but only codes 13 and 12 pass it on.
			CaptchaVerifier verifier = new CaptchaVerifier(page.captchaLayout, phone, LoginType.SendSmsCode);
			if(result.getCode() == 13 || result.getCode() == 12)
			{
				BackgroundExecutor.post(new CallbackRunner(this, verifier));
				// Code 13 asks the user to enter a captcha, and code 12 reports that the captcha
				// was entered wrongly.
				if(result.getCode() == 13){
					SystemUtils.showToast("请输入验证码!");
				}else{
					SystemUtils.showToast("验证码输入错误!");
				}
			}else if(result.getCode() == 20 || result.getCode() == 22 || result.getCode() == 24)
			{
				SystemUtils.showToast(result != null ? result.getMessage() : "请求短信验证码过于频繁，请稍后再试");				
			}else if(result.getCode() == 21 || result.getCode() == 23){
				SystemUtils.showToast(result != null ? result.getMessage(): "坑爹啊，发送超过限制!");
			}else
			{
				SystemUtils.showToast(result != null ? result.getMessage() : "发送失败!");
			}
		}
	}
}
