/*
 * Runnable posted when login fails with code 139 or 140 while the captcha area is visible; running
 * it calls load on the verifier and leaves callback unused.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class SmsCodeTask implements Runnable {
    final TicketLoginCallback callback;
    final CaptchaVerifier verifier;

    SmsCodeTask(TicketLoginCallback ticketlogincallback, CaptchaVerifier captchaverifier) {
        callback = ticketlogincallback ;
        verifier = captchaverifier ;
    }

    @Override
    public void run() {
        verifier.load();
    }
}
