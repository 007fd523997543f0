/*
 * Holds the send button, the captcha field and its watcher of the SMS-code step, and resends the
 * code on a retry. confirmRetry changes the button text before the request and again when the
 * result comes back, through SetButtonTextTask.
 */
package cn.ixlenia.biz.account.dialog;

import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.lib.task.BackgroundExecutor;

/**
 * The SMS-code sending parts that RetryCallback, SetButtonTextTask and FillCaptchaTask act on: the
 * send button, the captcha field and the watcher on it. No screen in the tree builds one.
 */
class SmsCodePage {
    /**
     * The button text is what SetButtonTextTask changes to report progress and the result.
     */
    final TextView sendButton;
    final EditText captchaEdit;
    final TextWatcher captchaWatcher;

    SmsCodePage(TextView sendButton, EditText captchaEdit, TextWatcher captchaWatcher) {
        this.sendButton = sendButton;
        this.captchaEdit = captchaEdit;
        this.captchaWatcher = captchaWatcher;
    }

    /**
     * The user confirmed a retry: the code is sent again to the phone with the captcha, and the
     * send button tells how it went.
     */
    static void confirmRetry(final SmsCodePage page, String phone, int index, String captcha) {
        // The button shows the sending text before the request starts, so it shows progress while
        // the call is under way.
        BackgroundExecutor.post(new SetButtonTextTask(page, "正在发送短信验证码"));
        LoginManager.sendSmsCode(phone, captcha, new AccountCallback() {
            @Override
            public void onResult(Object result, Object request) {
                ApiResult apiResult = (ApiResult) result;
                // On success the button offers a resend; on failure it shows the server's message
                // instead.
                BackgroundExecutor.post(new SetButtonTextTask(page, apiResult.isSuccess() ? "重新发送" : apiResult.getMessage()));
            }
        });
    }
}
