/*
 * Shows the account and password login form, prefilled with AccountState.defaultAccount. On submit
 * it checks the fields and sends a ucid login through LoginManager, and LoginResultCallback
 * receives the result along with this page and a progress dialog. Back returns to the current
 * login mode of AccountController and marks the state as not logged in when no one is.
 */
package cn.ixlenia.biz.account.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;

/**
 * Account (ucid) and password login (UCID_LOGIN); LoginResultCallback shows the result.
 */
public class LoginPage extends AccountPage implements View.OnClickListener {
    private final EditText accountInput;
    private final EditText passwordInput;

    public LoginPage(Context context) {
        super(context, R.layout.account_ucid_login_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText("帐号登录");
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.account_ucidlogin_login_button).setOnClickListener(this);
        accountInput = (EditText) findView(R.id.account_ucidlogin_account_edittext);
        passwordInput = (EditText) findView(R.id.account_ucidlogin_password_edittext);
        // The last account (LoginFacade opens this page when there is one) is filled in.
        accountInput.setText(AccountState.defaultAccount);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                onBackPressed();
                break;
            case R.id.account_ucidlogin_login_button:
                submitLogin();
                break;
            default:
                break;
        }
    }

    final void submitLogin() {
        // The account is trimmed but the password is not, so " user " logs in as "user" while
        // spaces in the password are kept.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (StringUtils.isEmpty(account)) {
            SystemUtils.showToast("请输入账号");
        } else if (StringUtils.isEmpty(password)) {
            SystemUtils.showToast("请输入密码");
        } else {
            // Type 0 is the ucid login that LoginPrefs also records as 0. Remember and auto login
            // are always on, and encryption type 0 is set.
            LoginInfo loginInfo = new LoginInfo();
            loginInfo.setUserName(account);
            loginInfo.setLoginType(0);
            loginInfo.setPassword(password);
            loginInfo.setRememberMe(true);
            loginInfo.setAutoLogin(true);
            loginInfo.setPasswordEncryptType(0);
            // The progress dialog is created here and handed over; showing and hiding it is left
            // to LoginResultCallback.
            LoginManager.login(loginInfo, new LoginResultCallback(this,
                    DialogUtil.createProgressDialog(context, "正在登录...")));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns to whatever login mode is current instead of simply popping this page.
        AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
        // The state is reset only when no login succeeded, so a logged-in session keeps its state.
        if (!AccountState.loggedIn) {
            AccountController.getInstance().setState(LoginState.UNLOGINED);
        }
        // true tells the caller the back press was handled.
        return true;
    }
}
