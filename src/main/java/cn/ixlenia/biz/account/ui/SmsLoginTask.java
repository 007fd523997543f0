package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

/**
 * A Runnable that runs captcha verification when BackgroundExecutor calls it.
 */
class SmsLoginTask implements Runnable
{
	final SmsLoginResultCallback owner;
	final CaptchaVerifier task;

	SmsLoginTask(SmsLoginResultCallback owner, CaptchaVerifier task) {
		this.owner = owner;
		this.task = task;
	}

	@Override
	public void run() {
		task.verify();
	}
}
