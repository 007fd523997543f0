package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

class SmsCodeEnterKeyListener implements View.OnKeyListener {
    final SmsLoginPage host;

    SmsCodeEnterKeyListener(SmsLoginPage smsLoginPage) {
        this.host = smsLoginPage;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Submits on the first Enter key-down only. It
        // returns false so the field still gets the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            host.submitLogin();
        }
        return false;
    }
}
