/*
 * Switches the login dialog into captcha mode after a captcha-related failure. It hides the info
 * text and the ticket-enter section, relabels the login button to submit, shows the captcha
 * section, and asks the verifier to load a captcha for the same user name.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

class ResetLoginFormRunnable implements Runnable {
    final LoginResultCallback owner;
    final CaptchaVerifier verifier;
    final LoginInfo loginInfo;

    ResetLoginFormRunnable(LoginResultCallback callback, CaptchaVerifier verifier, LoginInfo loginInfo) {
        this.owner = callback;
        this.verifier = verifier;
        this.loginInfo = loginInfo;
    }

    @Override
    public void run() {
        owner.loginDialog.findView(R.id.account_login_info).setVisibility(View.GONE);
        owner.loginDialog.findView(R.id.account_ticket_enter_dialog).setVisibility(View.GONE);
        ((Button) owner.loginDialog.findView(R.id.account_ticketlogin_login_button)).setText("提交");

        // Making this section visible matters because submitLogin checks captchaLayout.isShown()
        // to require a captcha code on the next submit.
        owner.loginDialog.captchaLayout.setVisibility(View.VISIBLE);
        verifier.showCaptcha(loginInfo.getUserName(), null);
    }
}
