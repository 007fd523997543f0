/*
 * A dialog page that collects a phone number, and a captcha when asked for one, and then requests
 * an SMS code through LoginManager.sendSmsCode. Each request gets its own progress dialog and an
 * SmsCodeSendCallback, which switches to the SMS code login dialog on success or reveals the
 * captcha section through SmsLoginSubmitTask. Page parameters set through onParamsSet can prefill
 * the phone number or open the page with a captcha already requested. The close, sign-up and
 * submit buttons all route through onClick, and Enter on the phone field also submits.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.PhoneValidator;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONObject;

public class SmsCodeSendDialog extends AccountPage implements View.OnClickListener{

	private EditText phoneEdit;
	private EditText captchaEdit;

	/**
	 * Package-visible so SmsCodeSendCallback and SmsLoginSubmitTask can reveal it. Whether it is
	 * shown decides if submitSmsCode demands a captcha.
	 */
	LinearLayout captchaLayout;
	
	public SmsCodeSendDialog(Context context) {
		super(context, R.layout.account_smscode_send_dialog_page);
		displayType = DisplayType.TYPE_DIALOG;
		initViews();
	}

	/**
	 * Starts with the captcha section hidden until a server reply or the page parameters ask for
	 * it.
	 */
	private void initViews() {
		// The title texts come only from a pending login with a current LoginForm.
		if (LoginFacade.isLoginPending()) {
			LoginForm loginForm = LoginFacade.getCurrentLogin();
			if(loginForm != null) {
				((TextView)findView(R.id.account_dialog_title)).setText(loginForm.getTitle());
				((TextView)findView(R.id.account_login_info)).setText(loginForm.getContent());
			}
		}
		findView(R.id.account_dialog_close).setOnClickListener(this);
		findView(R.id.btn_signup).setOnClickListener(this);
		findView(R.id.account_smscode_submit_button).setOnClickListener(this);
		setupSmartLogin();
		captchaLayout = (LinearLayout) findView(R.id.account_section_captcha_linearlayout);
		captchaLayout.setVisibility(View.GONE);
		phoneEdit = (EditText) findView(R.id.account_smscodesend_phonenum_edittext);
		captchaEdit = (EditText) findView(R.id.account_captcha_edittext);
		phoneEdit.setOnKeyListener(new EnterKeyListener(this));
		DialogUtil.reset();
	}

	private void setupSmartLogin() {
		TextView onekeyLoginTextView =  (TextView) findView(R.id.account_smarticonlogin_textview);
		SmartLoginIcon icon = new SmartLoginIcon(onekeyLoginTextView);
		icon.setVisible(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_dialog_close:
			// Passes the current account page count to closePage. A user who is not logged in is
			// marked UNLOGINED, so the login attempt ends with the dialog.
			AccountController.getInstance().closePage(Integer.valueOf(AccountController.getInstance().getAccountPageCount()));
			if (!AccountState.loggedIn) {
				AccountController.getInstance()
						.setLoginState(LoginState.UNLOGINED);
			}
			break;

		case R.id.btn_signup:
			eventBus.send(EventType.SWITCH_PAGE, new PageRequest(
					PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER_DIALOG, null),
					3);
			AccountController.getInstance().trackEvent("btn_signup```");
			break;

		case R.id.account_smscode_submit_button:
			submitSmsCode();
			break;
		default:
			break;
		}
	}

	/**
	 * The captcha is checked first, and only while the captcha section is on screen; the phone
	 * number is checked next. A progress dialog is created and the request sent only when both
	 * checks pass.
	 */
	final void submitSmsCode() {
		String phoneNumber = phoneEdit.getText().toString();
		// If the captcha field is absent, an empty captcha is sent.
		String captcha = (captchaEdit == null) ? "" : captchaEdit
				.getText().toString();
		if (captchaLayout.isShown() && StringUtils.isEmpty(captcha)) {
			SystemUtils.showToast("请输入验证码！");
		} else if (!PhoneValidator.isValid(phoneNumber)) {
			SystemUtils.showToast("请输入正确的手机号码");
		} else {
			Dialog progressDialog = DialogUtil.createProgressDialog(context, "正在发送短信验证码");
			LoginManager.sendSmsCode(phoneNumber, captcha,
					new SmsCodeSendCallback(this, progressDialog, phoneNumber));
		}
	}

	@Override
	public void onParamsSet(Object extraData) {
		super.onParamsSet(extraData);
		if (extraData != null && extraData instanceof String) {
			String usr = (String) extraData;
			phoneEdit.setText(usr);
		}

		if (extraData != null && extraData instanceof JSONObject) {
			JSONObject json = (JSONObject) extraData;
			Logger.log("AccountSMSCodeSendPage", "onShown",
					json.toString());
			String phonenum = json.optString("phonenum");
			boolean isNeedCaptcha = json.optBoolean("isNeedCaptcha");
			phoneEdit.setText(phonenum);
			if (isNeedCaptcha) {
				captchaLayout.setVisibility(View.VISIBLE);
				CaptchaVerifier verifier = new CaptchaVerifier(captchaLayout, phonenum, LoginType.SendSmsCode);
				verifier.requestCaptcha(phonenum, null);
			}
		}

		phoneEdit.setFocusable(true);
		phoneEdit.setFocusableInTouchMode(true);
		phoneEdit.requestFocus();
	}

	@Override
	public void onPause() {
		super.onPause();
		DialogUtil.hideSoftInput(phoneEdit);
	}

	@Override
	public void onHide() {
		super.onHide();
		DialogUtil.hideSoftInput(phoneEdit);
	}
}
