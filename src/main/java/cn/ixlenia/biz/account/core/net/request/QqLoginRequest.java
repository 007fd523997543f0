/*
 * Collects the QQ access token and open id as two fields of the QQ login call's JSON body.
 */
package cn.ixlenia.biz.account.core.net.request;

/** QQ 登录 (account.qqLogin) */
public class QqLoginRequest extends JsonRequest {

    public void setAccessToken(String accessToken) {
        put("accessToken", accessToken);
    }

    public void setOpenId(String openId) {
        put("openId", openId);
    }
}
