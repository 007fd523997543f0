/*
 * Mutable holder for one login-name history entry, with several aliases over four fields.
 * setLoginName writes account, getEncodedPassword reads password, setSavePassword writes remember
 * and setLoginTime writes time.
 */
package cn.ixlenia.biz.account.core.model;

/**
 * ucid 帐号登录历史：帐号(登录名)、加密后的密码(或 "noPwd" 表示沿用已保存的密码)、是否记住密码、登录时间。
 */
public class LoginRecord {
    /**
     * Marker stored in the password field in place of a value; compare it with equals, since it is
     * an ordinary string.
     */
    public static final String NO_PASSWORD = "noPwd";

    private String account;
    private String password;
    private boolean remember;
    private long time;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setLoginName(String loginName) {
        this.account = loginName;
    }

    public String getPassword() {
        return password;
    }

    public String getEncodedPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void setSavePassword(boolean savePassword) {
        this.remember = savePassword;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setLoginTime(long loginTime) {
        this.time = loginTime;
    }
}
