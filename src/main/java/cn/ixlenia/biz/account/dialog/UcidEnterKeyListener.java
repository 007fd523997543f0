/*
 * Key listener on the password field that submits the registration on the first key-down of Enter.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.KeyEvent;
import android.view.View;

class UcidEnterKeyListener implements View.OnKeyListener {

    final UcidRegisterDialog owner;

    UcidEnterKeyListener(UcidRegisterDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // First press of the Enter key submits the form
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            owner.submitRegister();
        }


        // Returning false leaves the event unconsumed, so the field's normal key handling still
        // runs.
        return false;
    }
}
