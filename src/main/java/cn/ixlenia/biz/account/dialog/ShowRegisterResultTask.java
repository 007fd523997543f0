/*
 * Switches the registration form into captcha mode. It hides the password row, relabels the
 * register button with the submit string, shows the captcha area, and calls the verifier's send
 * with the key built by RegisterCallback.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class ShowRegisterResultTask implements Runnable {

    final RegisterCallback callback;
    final CaptchaVerifier verifier;
    final String key;

    ShowRegisterResultTask(RegisterCallback callback, CaptchaVerifier verifier, String key) {
        this.callback = callback;
        this.verifier = verifier;
        this.key = key;
    }

    @Override
    public void run() {
        this.callback.owner.findView(R.id.account_ucidregister_password_linearlayout).setVisibility(View.GONE);
        ((Button) this.callback.owner.findView(R.id.account_ucidregister_register_button)).setText(R.string.submit);
        this.callback.owner.captchaLayout.setVisibility(View.VISIBLE);
        // The null second argument is passed as is; the key is the one the verifier was
        // constructed with.
        this.verifier.send(this.key, null);
    }
}
