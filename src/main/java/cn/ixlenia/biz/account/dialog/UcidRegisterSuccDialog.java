/*
 * Shows the account id and password of a newly registered account and logs in with them.
 * RegisterCallback opens it with a JSONObject holding "ucid" and "password". onParamsSet stores
 * both and writes them into the two edit fields. The login button sends a password login with
 * LoginCallback, which closes the page and sets the login state on success. The licence text opens
 * the licence page.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UcidRegisterSuccDialog extends AccountPage implements View.OnClickListener {


    /**
     * Set only by onParamsSet. Both fields must be non-null before submitLogin runs, since it
     * reads their length.
     */
    private String ucid;
    private String password;

    public UcidRegisterSuccDialog(Context context) {
        super(context, R.layout.account_ucid_registersucc_dialog_page);
        this.displayType = DisplayType.TYPE_DIALOG;

        initViews();
    }

    private void initViews() {
        ((TextView) findView(R.id.account_dialog_title)).setText(R.string.register_successed);
        findView(R.id.account_dialog_close).setOnClickListener(this);
        findView(R.id.account_ucidregistersucc_login_button).setOnClickListener(this);
        findView(R.id.account_ucidregistersucc_licence_textview).setOnClickListener(this);
    }

    @Override
    public void onParamsSet(Object obj) {
        super.onParamsSet(obj);

        // Any argument that is not a JSONObject makes this cast throw.
        JSONObject ucidRegisterResult = (JSONObject) obj;
        try {
            // The ucid is stored before the password is read. A missing "password" key therefore
            // leaves ucid set while password and both fields keep their old values, and the
            // JSONException is only printed.
            this.ucid = ucidRegisterResult.getString("ucid");
            this.password = ucidRegisterResult.getString("password");
            ((EditText) findView(R.id.account_ucidregistersucc_account_edittext)).setText(this.ucid);
            ((EditText) findView(R.id.account_ucidregistersucc_password_edittext)).setText(this.password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
            case R.id.account_ucidregistersucc_login_button:
                submitLogin();
                break;
            case R.id.account_ucidregistersucc_licence_textview:
                pageDispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_LICENCE, null), 3);
                break;
            default:
                break;
        }
    }


    private void submitLogin() {
        // An empty ucid or password, such as the empty ucid from RegisterCallback's optString,
        // returns without any message or request.
        if ((this.ucid.length() <= 0) || (this.password.length() <= 0))
            return;
        Dialog loginDialog = DialogUtil.createProgressDialog(this.context, "正在轻松登录...");
        LoginCallback loginCallback = new LoginCallback(this, loginDialog);
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserName(this.ucid);
        // Login type 0 with a plain password (encrypt type 0), unlike the SMS path, which uses
        // type 3.
        loginInfo.setLoginType(0);
        loginInfo.setPassword(this.password);
        loginInfo.setRememberMe(true);
        loginInfo.setAutoLogin(true);
        // No image captcha is sent with this login.
        loginInfo.setImageCaptcha(null);
        loginInfo.setPasswordEncryptType(0);
        LoginManager.submit(loginInfo, loginCallback);
    }

}
