package cn.ixlenia.biz.account.dialog;

import java.util.TimerTask;

/**
 * Runs on the java.util.Timer thread. All work is delegated to SmsLoginDialog.postCountdownTick.
 */
class CountdownTimerTask extends TimerTask {
	final SmsLoginDialog loginDialog;

	CountdownTimerTask(SmsLoginDialog loginDialog) {
		this.loginDialog = loginDialog;
	}

	@Override
	public void run() {
		loginDialog.postCountdownTick();
	}
}
