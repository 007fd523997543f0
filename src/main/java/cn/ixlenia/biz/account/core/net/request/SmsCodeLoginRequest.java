/*
 * Holds phone, captchaCode and accountId as the JSON body of an SMS-code login, with one key per
 * setter. Each key has the same name as its setter.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 短信验证码登录 (account.smsCodeLogin)；accountId 为图片验证码 */
public class SmsCodeLoginRequest extends JsonRequest {

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public void setCaptchaCode(String captchaCode) {
        put("captchaCode", captchaCode);
    }

    public void setAccountId(String accountId) {
        put("accountId", accountId);
    }
}
