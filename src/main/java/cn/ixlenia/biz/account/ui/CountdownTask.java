/*
 * Runs one countdown tick: from 3 it shows 3, 2, 1 on the send button, then the fourth run stops
 * the countdown.
 */
package cn.ixlenia.biz.account.ui;

class CountdownTask implements Runnable
{
	final SmsLoginPage page;

	CountdownTask(SmsLoginPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (page.countdownSeconds <= 0) {
			page.stopCountdown();
		} else {
			page.sendCodeButton.setText(String.format("重新发送(%d)",page.countdownSeconds));
			page.countdownSeconds--;
		}
	}
}
