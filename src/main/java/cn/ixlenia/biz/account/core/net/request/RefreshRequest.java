/*
 * Carries the current session id, under the key sid, in a session refresh call.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 刷新会话 (account.refreshLogin) */
public class RefreshRequest extends JsonRequest {

    public void setSid(String sid) {
        put("sid", sid);
    }
}
