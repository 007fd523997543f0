/*
 * Runnable that starts verification on a captcha verifier handed in together with an SMS login
 * result callback.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class SmsLoginTask implements Runnable
{
	final SmsLoginResultCallback owner;
	final CaptchaVerifier verifier;

	SmsLoginTask(SmsLoginResultCallback owner, CaptchaVerifier verifier) {
		this.owner = owner;
		this.verifier = verifier;
	}

	@Override
	public void run() {
		verifier.verify();
	}
}
