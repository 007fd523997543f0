package cn.ixlenia.biz.account.dialog;

/**
 * One countdown tick shows the remaining seconds on the send button, then decrements. At zero or
 * below it stops the countdown instead. Example: starting at 3 shows 3, 2, 1 and stops on the
 * fourth tick.
 */
class SendCountdownTask implements Runnable {
	final SmsLoginDialog sendPage;

	SendCountdownTask(SmsLoginDialog sendPage) {
		this.sendPage = sendPage;
	}

	@Override
	public void run() {
		if (sendPage.countdownSeconds <= 0) {
			sendPage.stopCountdown();
		} else {
			sendPage.sendSmsButton.setText(String.format("重新发送(%d)",
                    sendPage.countdownSeconds));
			sendPage.countdownSeconds--;
		}
	}
}
