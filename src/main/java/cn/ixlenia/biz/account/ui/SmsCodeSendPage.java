/*
 * Page where the user enters a phone number to request an SMS login code, optionally with a
 * captcha. setupViews wires the header buttons, the submit button, the smart login icons and the
 * Enter key, and it hides the captcha section. submitSms checks the input and calls
 * LoginManager.sendSmsCode with a SendSmsResultCallback. That callback reads this page's
 * dispatcher and captchaLayout to move on or to show a captcha. onParamsSet lets a caller prefill
 * the phone and, through a JSON object, start captcha verification at once.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.PhoneValidator;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONObject;

public class SmsCodeSendPage extends AccountPage implements View.OnClickListener
{
	private EditText phoneInput;
	/**
	 * Package-private so SendSmsResultCallback can build a CaptchaVerifier over it, and its
	 * visibility decides whether submitSms requires a captcha.
	 */
	LinearLayout captchaLayout;
	private EditText captchaInput;

	public SmsCodeSendPage(Context context) {
		super(context, R.layout.account_smscode_send_page);
		// Runs in the constructor, so all views and listeners exist before onParamsSet or onClick
		// can use them.
		setupViews();
	}

	private void setupViews() {
		((TextView)findViewById(R.id.tvHeaderBarTitle)).setText("手机号登录");
		// The message line stays hidden unless the current login form has non-blank content,
		// which is then shown as its text.
		LoginForm loginForm = LoginFacade.getCurrentLogin();
		if(null == loginForm || StringUtils.isBlank(loginForm.getContent())) {
			((TextView)findViewById(R.id.account_smscode_send_msg_textview)).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.account_smscode_send_msg_textview)).setText(loginForm.getContent());
		}

		findViewById(R.id.hideBtn).setVisibility(View.VISIBLE);
		findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
		findViewById(R.id.hideBtn).setOnClickListener(this);
		findViewById(R.id.account_smscode_submit_button).setOnClickListener(this);

		setupSmartLogin();

		captchaLayout = (LinearLayout) findViewById(R.id.account_section_captcha_linearlayout);
		// Hidden at start, so the first submit needs no captcha.
		captchaLayout.setVisibility(View.GONE);

		phoneInput = (EditText) findViewById(R.id.account_smscodesend_phonenum_edittext);
		captchaInput = (EditText)findViewById(R.id.account_captcha_edittext);
		phoneInput.setOnKeyListener(new SmsCodeSendEnterKeyListener(this));

		DialogUtil.hideKeyboard();
	}
	
	private void setupSmartLogin() {
		LinearLayout oneKeyLogin = (LinearLayout)findViewById(R.id.account_smarticonlogin_linearlayout);
		SmartLoginIcon smartLoginView = new SmartLoginIcon(oneKeyLogin);
		smartLoginView.show();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 返回
			case R.id.btnHeaderBarBack:
				// Same steps as onBackPressed: pop the last page and, if no account is logged in,
				// mark the login state as not logged in.
				AccountController.getInstance().popPage(AccountController.getInstance().getLastPage());
				if(AccountState.loggedIn == false) {
					AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
				}
				break;
			case R.id.hideBtn:
				this.dispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER, null), 3);
				AccountController.getInstance().trackEvent("btn_signup```");
				break;
			case R.id.account_smscode_submit_button:
				submitSms();
				break;
			default:
				break;
		}
	}
	
	final void submitSms() {
	
		String phone = phoneInput.getText().toString();
		String captcha;
		// A missing captcha field is treated as an empty captcha rather than failing.
		if (captchaInput == null) {
			captcha = "";
		} else {
			captcha = captchaInput.getText().toString();
		}

		// isShown is true only while the view and all its ancestors are visible, so a hidden
		// captcha section never blocks submission.
		if(captchaLayout.isShown() && StringUtils.isEmpty(captcha)) {
			SystemUtils.showToast("请输入验证码！");
			return;
		}

		// The captcha check runs first, so with the section visible and the field empty, nothing
		// is sent even if the phone is valid.
		if(PhoneValidator.isValidPhone(phone)) {
			Dialog dialog = DialogUtil.showProgressDialog(context, "正在发送短信验证码");
			LoginManager.sendSmsCode(phone, captcha, new SendSmsResultCallback(this, dialog, phone));
		} else {
			SystemUtils.showToast("请输入正确的手机号码");
		}
	}
	
	@Override
	public void onParamsSet(Object params) {
		super.onParamsSet(params);
		// A plain String only fills the phone field.
		if(null != params && params instanceof String) {
			phoneInput.setText((String)params);
		}

		// SendSmsCallback sends this form after result code 13. A missing phonenum yields an empty
		// string, and a missing isNeedCaptcha yields false.
		if(null != params && params instanceof JSONObject) {
			JSONObject jo = (JSONObject)params;
			Logger.log("AccountSMSCodeSendPage", "onShown", jo.toString());

			String phone = jo.optString("phonenum");
			boolean isNeedCaptcha = jo.optBoolean("isNeedCaptcha");

			phoneInput.setText(phone);

			if (isNeedCaptcha) {
				CaptchaVerifier verifier = new CaptchaVerifier(captchaLayout, phone, LoginType.SendSmsCode);
				verifier.verify();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is refreshed for the phone field on both pause and resume.
		DialogUtil.refreshKeyboard(phoneInput);
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogUtil.refreshKeyboard(phoneInput);
	}

	@Override
	public boolean onBackPressed() {
		AccountController.getInstance().popPage(AccountController.getInstance().getLastPage());
		if(AccountState.loggedIn == false) {
			AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
		}
		return true;
	}

}
