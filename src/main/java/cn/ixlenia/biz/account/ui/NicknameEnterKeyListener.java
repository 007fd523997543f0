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
        // Submits on the first Enter key-down only (66 is KEYCODE_ENTER, 0 is ACTION_DOWN). Key
        // repeats do not resubmit.
        if (event.getAction() == 0 && event.getRepeatCount() == 0 && event.getKeyCode() == 66) {
            host.submitNickname();
        }
        // Returning false lets the EditText still handle the key.
        return false;
    }
}
