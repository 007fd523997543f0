package cn.ixlenia.biz.account.dialog;

/**
 * Empties only the SMS code field. The captcha area and the rest of the layout are left as they
 * are.
 */
class ClearSmsCodeTask implements Runnable {
	final SmsLoginCallback callback;

	ClearSmsCodeTask(SmsLoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.loginPage.smsCodeEdit.setText("");
	}
}
