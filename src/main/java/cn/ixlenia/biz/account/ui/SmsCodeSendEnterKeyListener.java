/*
 * Turns a single press of Enter in the view it is attached to into a call to
 * SmsCodeSendPage.submitSms(); other keys and key-up events only pass through.
 */
package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * A key listener that submits the page when the user presses Enter.
 */
class SmsCodeSendEnterKeyListener implements View.OnKeyListener
{
	/**
	 * The page whose submitSms() runs; it must not be null, as every Enter press dereferences it.
	 */
	final SmsCodeSendPage page;

	SmsCodeSendEnterKeyListener(SmsCodeSendPage page) {
		this.page = page;
	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent event) {
		// If the event is a key-down event on the "enter" button
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			page.submitSms();
		}
		// Returning false leaves the event unconsumed. The zero repeat-count check sends one
		// request per press, not one per auto-repeat while Enter is held.
		return false;
	}
}
