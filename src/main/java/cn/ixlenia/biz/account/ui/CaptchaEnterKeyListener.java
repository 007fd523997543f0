/*
 * Key listener for the captcha box that submits the login on the first Enter key-down, ignoring
 * key-up and auto-repeat. It returns false, so the event still reaches other handlers.
 */
package cn.ixlenia.biz.account.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * 登录界面_验证码文本框的监听<br>
 * 回车语义<br>
 *
 */
class CaptchaEnterKeyListener implements View.OnKeyListener {
    final TicketLoginPage page;

    @Override
    public boolean onKey(View view, int i, KeyEvent keyevent) {
        if(keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getRepeatCount() == 0
                && keyevent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            page.submitLogin();
        }
        return false;
    }

    CaptchaEnterKeyListener(TicketLoginPage page) {
        this.page = page;
    }
}
