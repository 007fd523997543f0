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
        // First press of the Enter key (keycode 66) submits the login
        if ((event.getAction() == 0) && (event.getRepeatCount() == 0) && (event.getKeyCode() == 66)) {
            owner.submitLogin();
        }


        // Returning false does not consume the event, so the field still processes Enter itself.
        return false;
    }
}
