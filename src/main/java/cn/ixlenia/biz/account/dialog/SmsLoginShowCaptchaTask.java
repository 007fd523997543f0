/*
 * Switches SmsLoginDialog to captcha entry after a login reply of 12 or 13. It hides the login
 * info and the SMS entry section, relabels the login button as submit, shows the captcha section
 * and requests a captcha for the user name of the failed attempt.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class SmsLoginShowCaptchaTask implements Runnable {
	final SmsLoginCallback loginCallback;
	final CaptchaVerifier verifier;
	final LoginInfo loginParams;

	SmsLoginShowCaptchaTask(SmsLoginCallback loginCallback,
			CaptchaVerifier verifier, LoginInfo loginParams) {
		this.loginCallback = loginCallback;
		this.verifier = verifier;
		this.loginParams = loginParams;
	}

	@Override
	public void run() {
		loginCallback.loginPage.findView(R.id.account_login_info).setVisibility(View.GONE);
		loginCallback.loginPage.findView(R.id.account_sms_enter_layout).setVisibility(
				View.GONE);
		((Button)loginCallback.loginPage.findView(R.id.account_smscodelogin_login_button)).setText("提交");
		loginCallback.loginPage.captchaLayout.setVisibility(View.VISIBLE);
		verifier.requestCaptcha(loginParams.getUserName(),
				null);
	}
}
