package cn.ixlenia.biz.account.dialog;

import android.text.TextUtils;
import android.widget.EditText;

/**
 * Puts a fixed placeholder in the captcha field when a captcha is present, and clears the field
 * otherwise.
 */
class FillCaptchaTask implements Runnable {

    final SmsCodePage page;
    final String captcha;

    FillCaptchaTask(SmsCodePage page, String captcha) {
        this.page = page;
        this.captcha = captcha;
    }

    @Override
    public void run() {
        EditText captchaEdit = this.page.captchaEdit;
        // The watcher is detached so that setting the placeholder text is not reported as input
        captchaEdit.removeTextChangedListener(this.page.captchaWatcher);
        // TextUtils.isEmpty treats null as empty, so a null captcha clears the field.
        if (!TextUtils.isEmpty(this.captcha)) {
            captchaEdit.setText("1234567890");
        } else {
            captchaEdit.setText("");
        }
        captchaEdit.addTextChangedListener(this.page.captchaWatcher);
    }
}
