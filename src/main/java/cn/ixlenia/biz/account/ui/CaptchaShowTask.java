/*
 * Runnable posted to BackgroundExecutor when login fails with code 13 or 12; running it just calls
 * load on the verifier, and run leaves callback unused.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class CaptchaShowTask implements Runnable {
    final TicketLoginCallback callback;
    final CaptchaVerifier verifier;

    @Override
    public void run() {
        verifier.load();
    }

    CaptchaShowTask(TicketLoginCallback ticketlogincallback,
                    CaptchaVerifier captchaverifier) {
        callback = ticketlogincallback;
        verifier = captchaverifier;
    }
}
