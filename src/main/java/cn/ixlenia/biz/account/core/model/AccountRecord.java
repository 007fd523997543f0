/*
 * Mutable holder for one phone-based account entry. getPhone and setPhone use the account field,
 * and getNickname reads extraInfo, so a write through one name changes what the other returns.
 * type and time stay 0 and the strings stay null until they are set.
 */
package cn.ixlenia.biz.account.core.model;

/**
 * 手机号帐号记录(票据登录历史)：帐号即手机号，token 为票据，extraInfo 为昵称。
 */
public class AccountRecord {
    private String account;
    private String token;
    private int type;
    private long time;
    private String extraInfo;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPhone() {
        return account;
    }

    public void setPhone(String phone) {
        this.account = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Returns the same value as getExtraInfo; the nickname can only be set through setExtraInfo.
     */
    public String getNickname() {
        return extraInfo;
    }
}
