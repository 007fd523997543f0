/*
 * Submits the SMS code send dialog when Enter is pressed on the phone field, reacting only to the
 * first key-down of a press.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener {
	final SmsCodeSendDialog page;

	EnterKeyListener(SmsCodeSendDialog page) {
		this.page = page;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			page.submitSmsCode();
		}
		// Returning false leaves the event unconsumed, so normal key handling still runs.
		return false;
	}
}
