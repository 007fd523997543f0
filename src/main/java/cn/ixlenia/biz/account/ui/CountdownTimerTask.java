/*
 * TimerTask that asks the page to post one countdown tick each time it fires.
 */
package cn.ixlenia.biz.account.ui;

import java.util.TimerTask;

class CountdownTimerTask extends TimerTask {
	final SmsLoginPage page;
	
	CountdownTimerTask(SmsLoginPage page) {
		this.page = page;
	}
	
	@Override
	public void run() {
		page.postCountdownTick();
	}
}
