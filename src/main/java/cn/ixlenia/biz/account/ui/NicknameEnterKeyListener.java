/*
 * Submits the nickname on AccountManagerPage when Enter is pressed in the nickname field.
 */
package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

class NicknameEnterKeyListener implements View.OnKeyListener {
    final AccountManagerPage host;

    NicknameEnterKeyListener(AccountManagerPage accountManagerPage) {
        this.host = accountManagerPage;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Submits on the first Enter key-down only. Key
        // repeats do not resubmit.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            host.submitNickname();
        }
        // Returning false lets the field handle the key too, Enter included.
        return false;
    }
}
