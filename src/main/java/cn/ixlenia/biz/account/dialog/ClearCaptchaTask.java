/*
 * Empties the SMS code field of the callback's login page after the server rejects the entered
 * code.
 */
package cn.ixlenia.biz.account.dialog;

class ClearCaptchaTask implements Runnable {
	final SmsLoginCallback callback;

	ClearCaptchaTask(SmsLoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.loginPage.smsCodeEdit.setText("");
	}
}
