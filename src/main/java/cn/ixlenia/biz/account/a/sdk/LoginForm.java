/*
 * Holds the data a web page submits for a login form: the WebView and callback id used to send the
 * answer back, plus where the form came from, its title, message, account type and account.
 */
package cn.ixlenia.biz.account.a.sdk;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * 表单提交数据
 *
 */
public class LoginForm {

    private WebView webView;
    //回传结果用的 callbackId
    private String callbackId;
    //来源：slidepage、floatview
    private String source;
    //标题
    private String title;
    //提示内容
    private String content;
    //帐号类型：uc、mobile
    private String accountType;
    private String account;
    private String tag;
    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView mWebView) {
        this.webView = mWebView;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The text getters turn null or empty into an empty string, so callers can use the value
     * without a null check; callbackId and webView are returned as stored.
     */
    public String getSource() {
        return TextUtils.isEmpty(source) ? "" : source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return TextUtils.isEmpty(title) ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return TextUtils.isEmpty(content) ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAccountType() {
        return TextUtils.isEmpty(accountType) ? "" : accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccount() {
        return TextUtils.isEmpty(account) ? "" : account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
