/*
 * Collects login or registration form fields into JsonRequest's map, which ApiClient sends as the
 * data part. savePassword is the only value kept outside that map.
 */
package cn.ixlenia.biz.account.core.net.request;

/**
 * 帐号密码请求：登录 (account.login) 的请求参数，也是注册界面交给 RegisterController 的表单
 * (账号、密码、验证码、是否保存密码)。账号即 userName，captcha 即 captchaCode。
 */
public class LoginRequest extends JsonRequest {

    /**
     * A plain field rather than a map entry, so it never appears in toJson and is never sent to
     * the server.
     */
    private boolean savePassword;

    public void setUserName(String userName) {
        put("userName", userName);
    }

    public String getAccount() {
        return getString("userName");
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getPassword() {
        return getString("password");
    }

    public void setLoginStep(int loginStep) {
        put("loginStep", Integer.valueOf(loginStep));
    }

    public void setLoginType(int loginType) {
        put("loginType", Integer.valueOf(loginType));
    }

    public void setToken(String token) {
        put("token", token);
    }

    public void setCaptchaCode(String captchaCode) {
        put("captchaCode", captchaCode);
    }

    public String getCaptcha() {
        return getString("captchaCode");
    }

    /**
     * Each of these returns null when its key has not been put.
     */
    public String getCapSign() {
        return getString("capSign");
    }

    public String getCapResult() {
        return getString("capResult");
    }

    public String getClientId() {
        return getString("clientId");
    }

    public boolean isSavePassword() {
        return savePassword;
    }
}
