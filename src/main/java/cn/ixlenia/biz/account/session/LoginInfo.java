/*
 * Serializable value holder for the inputs of one login attempt; a login page fills it through
 * setters and hands it to the login call. Most fields are plain get and set pairs with Java
 * defaults, but verified starts false and loginStep starts at 1. verified has only a setter and
 * deviceId only a getter, so this class itself never reads the first or sets the second.
 */
package cn.ixlenia.biz.account.session;

import java.io.Serializable;

/**
 * Being Serializable, an instance writes every field, including password and tokens, when
 * serialized.
 */
public class LoginInfo implements Serializable {
    private String userName;        // 用户名
    private String password;            // 密码
    private int loginType;          // 登录类型
    private boolean autoLogin;         // 是否自动登录
    private boolean rememberMe;     // 保存密码
    private String imageCaptcha;
    private String captchaCode;
    /**
     * On ticket login this carries the ticket saved for the phone number.
     */
    private String token;
    private String accessToken;     // QQ 登录的 access token
    private String deviceId;
    /**
     * 0: a plain password, RSA-encrypted before sending; 1: an already encrypted (saved) password.
     */
    private int passwordEncryptType;
    private boolean verified = false;
    private int loginStep = 1;         // 登录步骤

    public int getPasswordEncryptType() {
        return passwordEncryptType;
    }

    /**
     * Expected to be 0 or 1 as described above; any other int is stored without a check.
     */
    public void setPasswordEncryptType(int passwordEncryptType) {
        this.passwordEncryptType = passwordEncryptType;
    }

    public int getLoginStep() {
        return loginStep;
    }

    public void setLoginStep(int loginStep) {

        this.loginStep = loginStep;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public String getImageCaptcha() {
        return imageCaptcha;
    }

    public void setImageCaptcha(String imageCaptcha) {
        this.imageCaptcha = imageCaptcha;
    }

    public String getCaptchaCode() {
        return captchaCode;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getDeviceId() {
        return deviceId;
    }

}
