package cn.ixlenia.biz.account.dialog;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;

/**
 * Turns the login form into a captcha step for the same phone number.
 */
class ResetLoginFormRunnable implements Runnable {
    final LoginResultCallback owner;
    final CaptchaVerifier tipView;
    final LoginInfo request;

    ResetLoginFormRunnable(LoginResultCallback fixPasswordCallback, CaptchaVerifier captchaTipView, LoginInfo loginRequest) {
        this.owner = fixPasswordCallback;
        this.tipView = captchaTipView;
        this.request = loginRequest;
    }

    @Override
    public void run() {
        owner.outer.findView(R.id.account_login_info).setVisibility(View.GONE);
        owner.outer.findView(R.id.account_ticket_enter_dialog).setVisibility(View.GONE);
        ((Button) owner.outer.findView(R.id.account_ticketlogin_login_button)).setText("提交");

        // Once this section is visible, submitLogin refuses to log in with an empty captcha code.
        owner.outer.captchaLayout.setVisibility(View.VISIBLE);
        tipView.showCaptcha(request.getUserName(), null);
    }
}
