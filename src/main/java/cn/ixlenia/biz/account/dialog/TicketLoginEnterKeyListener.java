/*
 * Submits the ticket login dialog when Enter is pressed in a field it is attached to, by calling
 * the dialog's submitLogin.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.KeyEvent;
import android.view.View;

class TicketLoginEnterKeyListener implements View.OnKeyListener {
    /**
     * The dialog whose submitLogin runs on Enter.
     */
    final TicketLoginDialog owner;

    TicketLoginEnterKeyListener(TicketLoginDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Fires on the first ACTION_DOWN of the Enter key only, so holding the key does not
        // resubmit. Returning false leaves the key to the field as well.
        if (KeyEvent.ACTION_DOWN == keyEvent.getAction() && 0 == keyEvent.getRepeatCount() && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
            owner.submitLogin();
        }
        return false;
    }
}
