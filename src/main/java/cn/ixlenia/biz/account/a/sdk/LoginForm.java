package cn.ixlenia.biz.account.a.sdk;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * 表单提交数据
 *
 */
public class LoginForm {

    private WebView webView;
    //账号
    private String account;
    //手机号
    private String mobile;
    //密码
    private String password;
    //验证码
    private String captchaCode;
    //sign
    private String sign;
    private String nonce;
    //cookie
    private String cookie;
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView mWebView) {
        this.webView = mWebView;
    }
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getMobile() {
        return TextUtils.isEmpty(mobile) ? "" : mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return TextUtils.isEmpty(password) ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCaptchaCode() {
        return TextUtils.isEmpty(captchaCode) ? "" : captchaCode;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public String getSign() {
        return TextUtils.isEmpty(sign) ? "" : sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getNonce() {
        return TextUtils.isEmpty(nonce) ? "" : nonce;
    }

    public void setNonce(String mNonce) {
        this.nonce = mNonce;
    }
}
