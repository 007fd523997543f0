package cn.ixlenia.biz.account.dialog;

import android.view.KeyEvent;
import android.view.View;

class TicketLoginEnterKeyListener implements View.OnKeyListener {
    final TicketLoginDialog owner;

    TicketLoginEnterKeyListener(TicketLoginDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Fires on the first ACTION_DOWN of the Enter key (66) only, so holding the key does not
        // resubmit. Returning false leaves the key to the field as well.
        if (0 == keyEvent.getAction() && 0 == keyEvent.getRepeatCount() && 66 == keyEvent.getKeyCode()) {
            owner.submitLogin();
        }
        return false;
    }
}
