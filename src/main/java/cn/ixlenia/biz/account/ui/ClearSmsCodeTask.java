package cn.ixlenia.biz.account.ui;

class ClearSmsCodeTask implements Runnable
{
	final SmsLoginResultCallback owner;

	ClearSmsCodeTask(SmsLoginResultCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Clears the SMS code input so the code is retyped.
		owner.loginPage.smsCodeInput.setText("");
	}
}
