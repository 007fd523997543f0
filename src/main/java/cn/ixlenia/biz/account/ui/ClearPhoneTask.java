/*
 * Runnable that empties the SMS code input on the owning callback's login page.
 */
package cn.ixlenia.biz.account.ui;

class ClearPhoneTask implements Runnable
{
	final SmsLoginResultCallback owner;

	ClearPhoneTask(SmsLoginResultCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.loginPage.smsCodeInput.setText("");
	}
}
