package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * 手机号输入框的回车监听
 *
 */
class PhoneEnterKeyListener implements View.OnKeyListener {
    final TicketLoginPage page;

    @Override
    public boolean onKey(View view, int i, KeyEvent keyevent) {
        // A repeat count of 0 ignores auto-repeat. Returning false lets the key event continue.
        if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getRepeatCount() == 0
                && keyevent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            page.submitLogin();
        }
        return false;
    }

    PhoneEnterKeyListener(TicketLoginPage page) {
        this.page = page;
    }
}
