/*
 * Switches SmsCodeSendDialog to captcha entry after a send reply of 12 or 13. It hides the info
 * and password sections, relabels the submit button, shows the captcha section and fetches a
 * captcha for the callback's phone number.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class SmsLoginSubmitTask implements Runnable {
	final SmsCodeSendCallback callback;
	final CaptchaVerifier verifier;

	SmsLoginSubmitTask(SmsCodeSendCallback callback, CaptchaVerifier verifier) {
		this.callback = callback;
		this.verifier = verifier;
	}

	@Override
	public void run() {
		callback.page.findView(R.id.account_login_info).setVisibility(
				View.GONE);
		callback.page.findView(R.id.account_password_layout).setVisibility(
				View.GONE);
        ((Button)callback.page.findView(R.id.account_smscode_submit_button)).setText("提交");
		callback.page.captchaLayout.setVisibility(View.VISIBLE);
		verifier.requestCaptcha(callback.phoneNumber, null);
	}
}
