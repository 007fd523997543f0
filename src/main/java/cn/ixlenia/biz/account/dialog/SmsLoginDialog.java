/*
 * Runs the SMS-code login dialog. The constructor builds the views and starts the send-button
 * countdown at once. The send button requests an SMS code and restarts the countdown. The login
 * button, or Enter in the code field, builds a LoginInfo and hands it to LoginManager with a fresh
 * SmsLoginCallback. The countdown runs on a java.util.Timer, and postCountdownTick moves each tick
 * onto the main-thread handler. A captcha row starts hidden, and both submit paths require a
 * captcha only while that row is shown.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.PhoneValidator;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import java.util.Timer;

/**
 * Dialog page for logging in with a phone number and an SMS code. The phone number comes only from
 * onParamsSet; the page has no field for typing it.
 */
public class SmsLoginDialog extends AccountPage implements View.OnClickListener {

    private EditText captchaEdit;
    Button sendSmsButton;
    EditText smsCodeEdit;
    LinearLayout captchaLayout;
    /**
     * Starts at 60, and stopCountdown resets it to 60 each time a running timer is stopped.
     */
    int countdownSeconds = 60;
    /**
     * Null while no countdown runs. startCountdown and stopCountdown keep it in step with the send
     * button's enabled state.
     */
    private Timer timer = null;
    /**
     * Stays empty until onParamsSet receives a String. Both submit paths validate this value
     * rather than any field on the page.
     */
    private String phone = "";

    /**
     * Bound to the main looper so work posted from the Timer thread runs on the UI thread.
     */
    private final Handler handler;

    public SmsLoginDialog(Context context) {
        super(context, R.layout.account_smscode_login_dialog_page);
        this.displayType = DisplayType.TYPE_DIALOG;
        // Created before initViews, because initViews starts the countdown, whose timer task is
        // scheduled with zero delay.
        this.handler = new Handler(Looper.getMainLooper());
        initViews();
    }

    private void initViews() {

        // Title and info text come only from a pending login form.
        if (LoginFacade.isLoginPending()) {
            LoginForm current = LoginFacade.getCurrentLogin();
            if (current != null) {
                ((TextView) findView(R.id.account_dialog_title)).setText(current.getTitle());
                ((TextView) findView(R.id.account_login_info)).setText(current.getContent());
            }
        }
        findView(R.id.account_dialog_close).setOnClickListener(this);

        findView(R.id.btn_signup).setOnClickListener(this);
        // 登录按钮
        findView(R.id.account_smscodelogin_login_button).setOnClickListener(this);

        // 发送验证码按钮
        this.sendSmsButton = (Button) findView(R.id.account_smscodelogin_sendsmscode_button);
        sendSmsButton.setOnClickListener(this);
        // The countdown starts as soon as the dialog is built, so the send button stays disabled
        // until the countdown ends or stopCountdown runs.
        startCountdown();

        this.smsCodeEdit = (EditText) findView(R.id.account_smscodelogin_smscode_edittext);
        this.smsCodeEdit.setOnKeyListener(new SmsEnterKeyListener(this));

        this.captchaLayout = (LinearLayout) findView(R.id.account_section_captcha_linearlayout);
        // Hidden at first, so neither submitLogin nor sendSmsCode asks for a captcha until
        // something makes this row visible.
        this.captchaLayout.setVisibility(View.GONE);
        captchaEdit = (EditText) findView(R.id.account_captcha_edittext);

        initSmartIconLogin();

        DialogUtil.init();
    }

    private void initSmartIconLogin() {
        TextView textView = (TextView) findView(R.id.account_smarticonlogin_textview);

        SmartLoginIcon smartLoginIcon = new SmartLoginIcon(textView);
        smartLoginIcon.setVisible(true);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.account_dialog_close:
                AccountController.getInstance().popPage(AccountController.getInstance().currentPageId());

                // Closing drops the state to UNLOGINED only when no account is logged in. Closing
                // after a successful login leaves the state alone.
                if (!AccountState.loggedIn) {
                    AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
                }
                break;
            case R.id.btn_signup:
                pageDispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER_DIALOG, null), 3);
                AccountController.getInstance().trackEvent("btn_signup```");
                break;
            case R.id.account_smscodelogin_sendsmscode_button:
                sendSmsCode();
                break;
            case R.id.account_smscodelogin_login_button:
                submitLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in the order phone, SMS code, then captcha only while its row is shown. Each
     * failed check shows a toast and returns before any request is built.
     */
    final void submitLogin() {
        String phone = this.phone;
        if (!PhoneValidator.isValidPhone(phone)) {
            SystemUtils.showToast("手机号码不正确");
            return;
        }
        String smsCodeStr = this.smsCodeEdit.getText().toString();
        if (StringUtils.isBlank(smsCodeStr)) {
            SystemUtils.showToast("请输入短信验证码！");
            return;
        }
        // The null guard turns a missing captcha field into an empty string.
        String captcha = (this.captchaEdit == null) ? "" : this.captchaEdit.getText().toString();
        if (this.captchaLayout.isShown() && StringUtils.isEmpty(captcha)) {
            SystemUtils.showToast("请输入图形验证码！");
            return;
        }
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserName(phone);
        // This path fixes login type 3 and encrypt type 0, with the SMS code as the captcha code
        // and the image captcha as a separate field.
        loginInfo.setLoginType(3);
        loginInfo.setCaptchaCode(smsCodeStr);
        loginInfo.setRememberMe(true);
        loginInfo.setAutoLogin(true);
        loginInfo.setImageCaptcha(captcha);
        loginInfo.setPasswordEncryptType(0);
        loginInfo.setVerified(false);
        LoginManager.submit(loginInfo, createLoginCallback());
    }

    private AccountCallback createLoginCallback() {
        Dialog progressDialog = DialogUtil.createProgressDialog(context, "正在轻松登录...");
        return new SmsLoginCallback(this, progressDialog);
    }

    /**
     * The checks here run in the reverse order of submitLogin: captcha first, then phone.
     */
    private void sendSmsCode() {
        String captcha = (this.captchaEdit == null) ? "" : this.captchaEdit.getText().toString();
        if (this.captchaLayout.isShown() && StringUtils.isEmpty(captcha)) {
            SystemUtils.showToast("请输入验证码！");
            return;
        }
        String phone = this.phone;
        if (!PhoneValidator.isValidPhone(phone)) {
            SystemUtils.showToast("请输入正确的手机号码");
            return;
        }
        // The button is disabled only for a send that passed the checks.
        startCountdown();
        // Each send gets its own progress dialog and an SmsSendCallback that carries the phone
        // number used.
        LoginManager.submitSmsCode(phone, captcha, createSmsCallback(phone));
    }

    private AccountCallback createSmsCallback(String phone) {
        Dialog progressDialog = DialogUtil.createProgressDialog(context, "正在发送短信验证码");
        return new SmsSendCallback(this, progressDialog, phone);
    }

    @Override
    public boolean onBackPressed() {
        // Acts the same as the close button, and returning true consumes the back press.
        AccountController.getInstance().popPage(AccountController.getInstance().currentPageId());

        if (!AccountState.loggedIn) {
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
        }
        return true;
    }

    /**
     * Called from the countdown's timer thread. It reposts the tick as a SendCountdownTask on the
     * main thread.
     */
    final void postCountdownTick() {
        this.handler.post(new SendCountdownTask(this));
    }

    /**
     * A running timer is first stopped, which resets countdownSeconds to 60 and briefly re-enables
     * the button. The button is then disabled again and CountdownTimerTask is scheduled
     * immediately and then every 1000 ms. A restart therefore always counts from 60.
     */
    public void startCountdown() {
        if (timer != null) {
            stopCountdown();
        }
        sendSmsButton.setEnabled(false);
        timer = new Timer();
        timer.schedule(new CountdownTimerTask(this), 0, 1000);
    }

    /**
     * Does nothing when no timer runs. Otherwise it cancels the timer, resets the count, restores
     * the resend label and re-enables the button.
     */
    public void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            countdownSeconds = 60;
            sendSmsButton.setText("重新发送");
            sendSmsButton.setEnabled(true);
        }
    }

    @Override
    public void onParamsSet(Object obj) {
        super.onParamsSet(obj);

        // A non-String argument, including null, keeps the phone number set earlier.
        if (obj instanceof String) {
            this.phone = (String) obj;
        }

        String phone = this.phone;
        // For an 11-character number the masked form keeps the first three and last four
        // characters, for example 12345678901 becomes 123****8901.
        if (phone.length() == 11) {
            String phoneShow = phone.substring(0, 3) + "****" + phone.substring(7, 11);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogUtil.handleKeyboard(smsCodeEdit);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtil.handleKeyboard(smsCodeEdit);
    }
}
