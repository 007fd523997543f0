/*
 * Shows the change-password form, checks that both fields are filled and sends the change through
 * LoginManager with a progress dialog. The back button and a successful change both pop one page
 * off AccountController's stack, and a failure stays on the page with the inputs kept.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.a.sdk.ToastLevel;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.util.StringUtils;

/**
 * Changes the logged-in account's password (UCID_CHANGE_PASSWORD, opened from the account
 * manager); on success it closes and the manager shows again.
 */
public class ChangePasswordPage extends AccountPage implements View.OnClickListener {
    /**
     * Neither field is trimmed, so spaces count as part of the password.
     */
    private final EditText oldPasswordInput;
    private final EditText newPasswordInput;

    public ChangePasswordPage(Context context) {
        super(context, R.layout.account_ucid_changepassword_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText("修改密码");
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.account_ucidchangepassword_submit_button).setOnClickListener(this);
        oldPasswordInput = (EditText) findView(R.id.account_ucidchangepassword_oldpassword_edittext);
        newPasswordInput = (EditText) findView(R.id.account_ucidchangepassword_newpassword_edittext);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                // Pops one page, the same step a successful change takes.
                AccountController.getInstance().popPage(1);
                break;
            case R.id.account_ucidchangepassword_submit_button:
                submitChange();
                break;
            default:
                break;
        }
    }

    /**
     * The old password is checked first, so with both fields empty only the old-password hint
     * shows.
     */
    final void submitChange() {
        String oldPassword = oldPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        if (StringUtils.isEmpty(oldPassword)) {
            SystemUtils.showToast("请输入原密码");
        } else if (StringUtils.isEmpty(newPassword)) {
            SystemUtils.showToast("请输入新密码");
        } else {
            // A new dialog is made on each submit; the callback shows and hides it through
            // showProgress and hideProgress, which LoginManager calls around the request.
            final Dialog dialog = DialogUtil.createProgressDialog(context, "正在修改密码...");
            LoginManager.changePassword(oldPassword, newPassword, new AccountCallback() {
                @Override
                public void onResult(Object result, Object request) {
                    ApiResult apiResult = (ApiResult) result;
                    if (apiResult.isSuccess()) {
                        SystemUtils.showToast("密码修改成功", ToastLevel.SUCCESS);
                        // The success toast comes before the pop, so it shows while the page
                        // closes.
                        AccountController.getInstance().popPage(1);
                    } else {
                        // The page stays open and the fields keep their text, so the user can
                        // correct them and submit again.
                        SystemUtils.showToast(apiResult.getMessage());
                    }
                }

                @Override
                public void showProgress() {
                    DialogUtil.show(dialog);
                }

                @Override
                public void hideProgress() {
                    DialogUtil.hide(dialog);
                }
            });
        }
    }
}
