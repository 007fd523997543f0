/*
 * Runs SMS-code login for a phone number handed in through onParamsSet. Construction binds the
 * views, starts the resend countdown at once and raises the keyboard; the captcha section starts
 * hidden and is checked only while visible. submitLogin validates input and sends a LoginInfo
 * through LoginManager.login with SmsLoginResultCallback. sendSmsCode validates input, restarts
 * the countdown and calls LoginManager.sendCode with SendSmsCallback. The countdown combines a
 * java.util.Timer with mainHandler, and several fields are package-private for helper classes.
 */
package cn.ixlenia.biz.account.ui;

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
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.app.PageIds;

import java.util.Timer;

public class SmsLoginPage extends AccountPage implements View.OnClickListener {
    public SmsLoginPage(Context context) {
        super(context, R.layout.account_smscode_login_page);
        initLayout();
    }

    @Override
    public void onParamsSet(Object params) {
        super.onParamsSet(params);
        // Params that are not a String leave the previous number in place, which starts as the
        // empty string.
        if (params instanceof String) {
            this.phoneNumber = (String) params;
        }
        String phoneNumber = this.phoneNumber;
        // Mask the middle digits of an 11-digit phone number
        String maskedPhone = phoneNumber.length() == 11 ? phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, 11) : phoneNumber;
        String hintText = String.format("\u6B63\u5728\u5411 %s \u53D1\u9001\u9A8C\u8BC1\u7801", maskedPhone);
        ((TextView) findViewById(R.id.account_smscodelogin_sendsmscodehint_textview)).setText(hintText);
    }

    private void initLayout() {
        TextView headerBarTitle = (TextView) findViewById(R.id.tvHeaderBarTitle);
        headerBarTitle.setText("\u624B\u673A\u53F7\u767B\u5F55");
        LoginForm loginCache = LoginFacade.getCurrentLogin();
        // The message line shows the cached login's title when there is one and it is not blank;
        // otherwise the line is hidden.
        if (loginCache != null && !StringUtils.isBlank(loginCache.getTitle())) {
            ((TextView) findViewById(R.id.account_smscode_login_msg_textview)).setText(loginCache.getTitle());
        } else {
            ((TextView) findViewById(R.id.account_smscode_login_msg_textview)).setVisibility(View.GONE);
        }
        // The extra header button is visible on this page and opens the register page from
        // onClick.
        findViewById(R.id.hideBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.hideBtn).setOnClickListener(this);
        findViewById(R.id.account_smscodelogin_login_button).setOnClickListener(this);
        this.sendCodeButton = (Button) findViewById(R.id.account_smscodelogin_sendsmscode_button);
        this.sendCodeButton.setOnClickListener(this);
        // Must run after sendCodeButton is assigned, since startCountdown disables it; the
        // countdown starts as the page opens, before any send from this page.
        startCountdown();
        this.smsCodeInput = (EditText) findViewById(R.id.account_smscodelogin_smscode_edittext);
        this.smsCodeInput.setOnKeyListener(new SmsCodeEnterKeyListener(this));
        this.captchaLayout = (LinearLayout) findViewById(R.id.account_section_captcha_linearlayout);
        this.captchaLayout.setVisibility(View.GONE);
        this.captchaInput = (EditText) findViewById(R.id.account_captcha_edittext);
        this.captchaInput.setOnKeyListener(new PageEnterKeyListener(this));
        initSmartLogin();
        DialogUtil.showSoftInput();
    }

    private void initSmartLogin() {
        LinearLayout smartIconLayout = (LinearLayout) findViewById(R.id.account_smarticonlogin_linearlayout);
        new SmartLoginIcon(smartIconLayout).setup();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
                // Back always returns to the login flow, and UNLOGINED is set only when no user is
                // logged in; onBackPressed repeats this logic.
                if (!AccountState.loggedIn) {
                    AccountController.getInstance().setState(LoginState.UNLOGINED);
                    return;
                }
                return;
            case R.id.hideBtn:
                // Register is opened as a SWITCH_PAGE event carrying a PageRequest with no params.
                pageHelper.sendEvent(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER, null), 3);
                AccountController.getInstance().trackEvent("btn_signup```");
                return;
            case R.id.account_smscodelogin_login_button:
                submitLogin();
                return;
            case R.id.account_smscodelogin_sendsmscode_button:
                sendSmsCode();
                return;
            default:
                return;
        }
    }

    /**
     * Package-private so SmsCodeEnterKeyListener can call it. The checks run in order: phone, SMS
     * code, then captcha. The first failure shows a toast and returns without a request. An SMS
     * code of only spaces fails as blank, while the captcha only has to be non-empty, and only
     * when its section is shown.
     */
    final void submitLogin() {
        String phone = this.phoneNumber;
        if (!PhoneValidator.isValid(phone)) {
            SystemUtils.showToast("\u624B\u673A\u53F7\u7801\u4E0D\u6B63\u786E");
            return;
        }
        String smsCode = this.smsCodeInput.getText().toString();
        if (StringUtils.isBlank(smsCode)) {
            SystemUtils.showToast("\u8BF7\u8F93\u5165\u77ED\u4FE1\u9A8C\u8BC1\u7801\uff01");
            return;
        }
        String captcha = this.captchaInput == null ? "" : this.captchaInput.getText().toString();
        if (this.captchaLayout.isShown() && StringUtils.isEmpty(captcha)) {
            SystemUtils.showToast("\u8BF7\u8F93\u5165\u56FE\u5F62\u9A8C\u8BC1\u7801\uff01");
            return;
        }
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserName(phone);
        loginInfo.setLoginType(3);
        // The SMS code travels in the captcha-code field, the image captcha in accountId.
        loginInfo.setCaptchaCode(smsCode);
        // Auto-login and remember-me are both on, and the request is marked unverified.
        loginInfo.setAutoLogin(true);
        loginInfo.setRememberMe(true);
        loginInfo.setImageCaptcha(captcha);
        loginInfo.setPasswordEncryptType(0);
        loginInfo.setVerified(false);
        LoginManager.login(loginInfo, createLoginCallback());
    }

    private AccountCallback createLoginCallback() {
        // The dialog is created before the request and handed to SmsLoginResultCallback.
        Dialog dialog = DialogUtil.show(context, "\u6B63\u5728\u8F7B\u677E\u767B\u5F55...");
        return new SmsLoginResultCallback(this, dialog);
    }

    private void sendSmsCode() {
        String captchaCode = this.captchaInput == null ? "" : this.captchaInput.getText().toString();
        // Unlike submitLogin, this checks the captcha before the phone number.
        if (this.captchaLayout.isShown() && StringUtils.isEmpty(captchaCode)) {
            SystemUtils.showToast("\u8BF7\u8F93\u5165\u9A8C\u8BC1\u7801\uff01");
            return;
        }
        String mobile = this.phoneNumber;
        if (!PhoneValidator.isValid(mobile)) {
            SystemUtils.showToast("\u8BF7\u8F93\u5165\u6B63\u786E\u7684\u624B\u673A\u53F7\u7801");
            return;
        }
        // The button is locked only for a send that passed the checks.
        startCountdown();
        LoginManager.sendCode(mobile, captchaCode, createSendCodeCallback(mobile));
    }

    private AccountCallback createSendCodeCallback(String mobile) {
        Dialog dialog = DialogUtil.show(context, "\u6B63\u5728\u53D1\u9001\u77ED\u4FE1\u9A8C\u8BC1\u7801");
        return new SendSmsCallback(this, dialog, mobile);
    }

    @Override
    public boolean onBackPressed() {
        AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
        if (!AccountState.loggedIn) {
            AccountController.getInstance().setState(LoginState.UNLOGINED);
            return true;
        }
        // Returns true either way so the back press is consumed.
        return true;
    }

    /**
     * mainHandler is bound to the main looper, so the posted CountdownTask runs on the UI thread
     * whatever thread calls this, such as a Timer thread.
     */
    final void postCountdownTick() {
        this.mainHandler.post(new CountdownTask(this));
    }

    /**
     * Any running timer is stopped first, which also resets countdownSeconds to 60, so only one
     * timer ticks at a time. The task runs at once and then every 1000 ms on the Timer's own
     * thread, while the button stays disabled.
     */
    public void startCountdown() {
        if (this.countdownTimer != null) {
            stopCountdown();
        }
        this.sendCodeButton.setEnabled(false);
        this.countdownTimer = new Timer();
        CountdownTimerTask task = new CountdownTimerTask(this);
        this.countdownTimer.schedule(task, 0L, 1000L);
    }

    /**
     * Does nothing when no timer is running; otherwise it cancels the timer, resets
     * countdownSeconds to 60, sets the resend label and re-enables the button.
     */
    public void stopCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
            this.countdownSeconds = 60;
            this.sendCodeButton.setText("\u91CD\u65B0\u53D1\u9001");
            this.sendCodeButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogUtil.hideSoftInput(this.smsCodeInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtil.hideSoftInput(this.smsCodeInput);
    }

    LinearLayout captchaLayout;
    Button sendCodeButton;
    /**
     * Seconds left in the resend countdown; stopCountdown sets it back to 60.
     */
    int countdownSeconds = 60;
    EditText smsCodeInput;
    /**
     * Starts empty, so the mask and the validators get a non-null string until onParamsSet
     * supplies a number.
     */
    private String phoneNumber = "";
    private Timer countdownTimer = null;
    private EditText captchaInput;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
}
