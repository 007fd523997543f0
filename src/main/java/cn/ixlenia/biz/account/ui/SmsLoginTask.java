package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

/**
 * A Runnable that runs captcha verification when BackgroundExecutor calls it.
 */
class SmsLoginTask implements Runnable
{
	final LoginResultCallback2 owner;
	final CaptchaVerifier task;

	SmsLoginTask(LoginResultCallback2 owner, CaptchaVerifier task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		task.verify();
	}
}
