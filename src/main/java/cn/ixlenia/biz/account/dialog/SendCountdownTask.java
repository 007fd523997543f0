/*
 * Counts down the resend button of SmsLoginDialog: each run labels the button with the remaining
 * seconds and decrements them, and stops the countdown at zero.
 */
package cn.ixlenia.biz.account.dialog;

class SendCountdownTask implements Runnable {
	final SmsLoginDialog loginDialog;

	SendCountdownTask(SmsLoginDialog loginDialog) {
		this.loginDialog = loginDialog;
	}

	@Override
	public void run() {
		// Example: starting from 3, runs show 3, 2 and 1, and the fourth run stops the countdown.
		if (loginDialog.countdownSeconds <= 0) {
			loginDialog.stopCountdown();
		} else {
			loginDialog.sendSmsButton.setText(String.format("重新发送(%d)",
                    loginDialog.countdownSeconds));
			loginDialog.countdownSeconds--;
		}
	}
}
