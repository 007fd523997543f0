package cn.ixlenia.biz.account.dialog;

import java.util.TimerTask;

/**
 * Runs on the java.util.Timer thread. All work is delegated to SmsLoginDialog.postCountdownTick.
 */
class CountdownTimerTask extends TimerTask {
	final SmsLoginDialog sendPage;

	CountdownTimerTask(SmsLoginDialog sendPage) {
		this.sendPage = sendPage;
	}

	@Override
	public void run() {
		sendPage.postCountdownTick();
	}
}
