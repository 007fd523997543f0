package cn.ixlenia.biz.account.ui;

class ClearPhoneTask implements Runnable
{
	final LoginResultCallback2 owner;

	ClearPhoneTask(LoginResultCallback2 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Clears the SMS code input, not the phone input, so the code is retyped.
		owner.loginPage.smsCodeInput.setText("");
	}
}
