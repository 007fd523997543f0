/*
 * Immutable account–token pair; both values are fixed in the constructor and stored exactly as
 * passed, null included.
 */
package cn.ixlenia.biz.account.core.model;

/** 帐号的登录令牌 */
public class TokenRecord {
    private final String account;
    private final String token;

    public TokenRecord(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
