package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

/** A key listener that submits the page when the user presses Enter. */
class PageEnterKeyListener implements View.OnKeyListener
{
	final SmsLoginPage page;

	PageEnterKeyListener(SmsLoginPage page) {
		this.page = page;
	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent event) {
		// If the event is a key-down event on the "enter" button
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			page.submitLogin();
		}
		// Returning false leaves the key event unconsumed, so the view's own Enter handling still
		// runs.
		return false;
	}
}
