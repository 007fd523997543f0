/*
 * Runnable that calls load on its CaptchaVerifier when run; run does not use the stored SMS
 * callback.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class CallbackRunner implements Runnable {
    final SendSmsResultCallback callback;
    final CaptchaVerifier verifier;

    CallbackRunner(SendSmsResultCallback callback, CaptchaVerifier verifier) {
        this.callback = callback;
        this.verifier = verifier;
    }

    @Override
    public void run() {
        verifier.load();
    }
}
