/*
 * Gathers the registration fields into the JSON body: the account, the captcha with its signature
 * and result, the client id, an SMS-first flag and the already encrypted password. getLoginName
 * reads the account back from the same body, so it returns what setAccount last stored.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 注册 (account.register)；password 为 RsaUtils 加密后的值 */
public class RegisterRequest extends JsonRequest {

    public void setAccount(String account) {
        put("account", account);
    }

    public void setCaptcha(String captcha) {
        put("captcha", captcha);
    }

    public void setCapSign(String capSign) {
        put("capSign", capSign);
    }

    public void setCapResult(String capResult) {
        put("capResult", capResult);
    }

    public void setClientId(String clientId) {
        put("clientId", clientId);
    }

    public void setSmsFirst(int smsFirst) {
        put("smsFirst", Integer.valueOf(smsFirst));
    }

    public void setPassword(String password) {
        put("password", password);
    }

    /** 登录名：注册的帐号名 */
    public String getLoginName() {
        return getString("account");
    }
}
