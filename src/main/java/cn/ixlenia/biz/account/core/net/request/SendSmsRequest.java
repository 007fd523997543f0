/*
 * Carries the phone number and the typed captcha code in a request that asks for an SMS code to be
 * sent.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 发送短信验证码 (account.sendSmsCode) */
public class SendSmsRequest extends JsonRequest {

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public void setCaptchaCode(String captchaCode) {
        put("captchaCode", captchaCode);
    }
}
