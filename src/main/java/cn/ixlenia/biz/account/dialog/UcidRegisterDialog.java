/*
 * Runs the account registration dialog. The user types a password, and later a captcha when the
 * server asks for one. submitRegister sends these through LoginManager with a RegisterCallback.
 * The captcha row starts hidden; RegisterCallback reveals it on codes 12 or 13, and from then on
 * the captcha is required. On success the callback switches to the registration-success page,
 * passing the new ucid and the password.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.module.event.EventType;

public class UcidRegisterDialog extends AccountPage implements View.OnClickListener {

    private EditText captchaEdit;
    /**
     * Package-visible because RegisterCallback and ShowRegisterResultTask show this row and hand
     * it to the CaptchaVerifier.
     */
    LinearLayout captchaLayout;
    private EditText passwordEdit = null;

    public UcidRegisterDialog(Context context) {
        super(context, R.layout.account_ucid_register_dialog_page);
        this.displayType = DisplayType.TYPE_DIALOG;

        initViews();
        DialogUtil.init();
    }

    private void initViews() {
        ((TextView) findView(R.id.account_dialog_title)).setText(R.string.register_uc_account);
        findView(R.id.account_dialog_close).setOnClickListener(this);
        findView(R.id.btn_back_login).setOnClickListener(this);
        findView(R.id.account_ucidregister_register_button).setOnClickListener(this);
        this.passwordEdit = (EditText) findView(R.id.account_ucidregister_password_edittext);
        this.passwordEdit.setOnKeyListener(new UcidEnterKeyListener(this));
        this.captchaLayout = (LinearLayout) findView(R.id.account_section_captcha_linearlayout);
        // Starts hidden; only the captcha mode set up after a failed registration makes it
        // visible.
        this.captchaLayout.setVisibility(View.GONE);
        this.captchaEdit = (EditText) findView(R.id.account_captcha_edittext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_dialog_close:
                AccountController.getInstance().popPage(AccountController.getInstance().currentPageId());

                // Closing resets the state to UNLOGINED only when no account is logged in.
                if (!AccountState.loggedIn) {
                    AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
                }
                break;
            case R.id.btn_back_login:
                pageDispatcher.dispatch(EventType.SLIDING_MENU_REBOUND, null, 3);
                break;
            case R.id.account_ucidregister_register_button:
                submitRegister();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this page does not consume the back press, unlike SmsLoginDialog,
        // which pops itself and returns true.
        return false;
    }

    final void submitRegister() {
        String password = this.passwordEdit.getText().toString();
        String captcha = this.captchaEdit.getText().toString();
        // Rejects an empty password or one that DialogUtil.isValidPassword refuses. The toast
        // states a 6 to 20 character range, but the actual rule lives in that method.
        if (StringUtils.isEmpty(password) || !DialogUtil.isValidPassword(password)) {
            SystemUtils.showToast("密码要求6~20位之间");
            return;
        }
        // isShown is false while the field or any of its ancestors is hidden, so an empty captcha
        // is accepted until captcha mode reveals it.
        if (this.captchaEdit.isShown()) {
            if (captcha.length() == 0) {
                SystemUtils.showToast("请输入验证码");
                return;
            }
        }

        Dialog registerDialog = DialogUtil.createProgressDialog(context, "正在轻松注册...");

        // The password goes into the callback because the success page receives it from there and
        // logs in with it.
        RegisterCallback registerCallback = new RegisterCallback(this, registerDialog, password);
        // The registration request carries only the password and captcha; no user name is set on
        // it.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setPassword(password);
        loginRequest.setCaptchaCode(captcha);
        LoginManager.submit(loginRequest, registerCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogUtil.handleKeyboard(this.passwordEdit);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtil.handleKeyboard(this.passwordEdit);
    }
}
