/*
 * Handles the result of the registration request sent by UcidRegisterDialog. On success it opens
 * the registration-success page with the new ucid and the typed password. On codes 13 or 12 it
 * builds a CaptchaVerifier and posts ShowRegisterResultTask, which switches the form into captcha
 * mode. Other codes only show a toast.
 */
package cn.ixlenia.biz.account.dialog;

import android.app.Dialog;

import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.PhoneValidator;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.LoginType;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.widget.CaptchaVerifier;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterCallback implements AccountCallback {

    final UcidRegisterDialog owner;
    final Dialog progressDialog;
    final String password;

    RegisterCallback(UcidRegisterDialog owner, Dialog progressDialog, String password) {
        this.owner = owner;
        this.progressDialog = progressDialog;
        this.password = password;
    }

    @Override
    public void onResult(Object obj, Object userToken) {
        handleRegisterResult((ApiResult) obj, (LoginInfo) userToken);
    }

    @Override
    public void showProgress() {
        DialogUtil.showDialog(this.progressDialog);
    }

    @Override
    public void hideProgress() {
        DialogUtil.hideDialog(this.progressDialog);
    }

    public void handleRegisterResult(ApiResult result, LoginInfo userToken) {
        if (result.isSuccess()) {
            // optString gives an empty string when the data has no ucid. UcidRegisterSuccDialog
            // then skips its login for an empty ucid.
            String ucid = result.getData().optString("ucid");
            // The keys "ucid" and "password" must match the ones
            // UcidRegisterSuccDialog.onParamsSet reads with getString.
            JSONObject args = new JSONObject();
            try {
                args.put("ucid", ucid);
                args.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            owner.pageDispatcher.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTERSUCC_DIALOG, args), 3);
        } else {
            // The captcha key joins the phone code and the device IMEI with an underscore, for
            // example code "A" and IMEI "B" give "A_B". ShowRegisterResultTask passes the same key
            // to verifier.send.
            String key = PhoneValidator.getPhoneCode() + "_" + BusinessUtil.getDeviceIMEI(this.owner.context);
            CaptchaVerifier verifier = new CaptchaVerifier(owner.captchaLayout, key, LoginType.Reg);
            // For either code the captcha area is revealed first, and the toast then tells the
            // user whether a captcha is missing (13) or wrong (12).
            if ((result.getCode() == 13) || (result.getCode() == 12)) {
                BackgroundExecutor.post(new ShowRegisterResultTask(this, verifier, key));

                if (result.getCode() == 13) {
                    SystemUtils.showToast("请输入验证码！");
                } else {
                    SystemUtils.showToast("验证码输入错误！");
                }
            } else if (result.getCode() == 101) {
                SystemUtils.showToast("密码错误，请重新输入");
            } else {
                // Codes other than 12, 13 and 101 show the server's message without changing the
                // form.
                SystemUtils.showToast(result != null ? result.getMessage() : "注册调用失败!");
            }
        }
    }
}
