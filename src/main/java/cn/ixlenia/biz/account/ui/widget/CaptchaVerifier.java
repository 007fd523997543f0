/*
 * Reveals a captcha input section. Every public entry point ends in load(), which makes the
 * section visible, clears the captcha edit text and gives it focus.
 */
package cn.ixlenia.biz.account.ui.widget;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.a.sdk.LoginType;

/**
 * Puts an account screen's captcha section on screen when the server asks for a captcha
 * (codes 12/13): shows the section, empties its input and focuses it. The key is what the
 * captcha is asked for (the phone, or phoneCode_deviceId for registration), op the operation;
 * no captcha-image service exists in the tree, so neither selects an image here. The screens must
 * run it on the main thread, as it touches views.
 */
public class CaptchaVerifier {
    private final LinearLayout section;

    public CaptchaVerifier(LinearLayout section, String key, LoginType op) {
        this.section = section;
    }

    public void load() {
        section.setVisibility(View.VISIBLE);
        // A section without account_captcha_edittext is still made visible; only the clearing and
        // focusing are skipped.
        EditText input = (EditText) section.findViewById(R.id.account_captcha_edittext);
        if (input != null) {
            input.setText("");
            input.requestFocus();
        }
    }

    public void verify() {
        load();
    }

    /**
     * The arguments of showCaptcha, requestCaptcha and send are ignored; all three, like verify,
     * end in load().
     */
    public void showCaptcha(String key, Object extra) {
        load();
    }

    public void requestCaptcha(String key, Object extra) {
        showCaptcha(key, extra);
    }

    public void send(String key, Object extra) {
        showCaptcha(key, extra);
    }
}
