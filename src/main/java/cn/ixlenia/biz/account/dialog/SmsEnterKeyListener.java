/*
 * Key listener on the SMS-code field that submits the login on the first key-down of Enter.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.KeyEvent;
import android.view.View;

class SmsEnterKeyListener implements View.OnKeyListener {

    final SmsLoginDialog owner;

    SmsEnterKeyListener(SmsLoginDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // First press of the Enter key submits the login
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            owner.submitLogin();
        }


        // Returning false leaves the event unconsumed, so the view's normal key handling still
        // runs after the submit.
        return false;
    }
}
