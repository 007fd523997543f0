/*
 * Writes a password change request into JsonRequest's map under the keys sid, oldPassword,
 * newPassword and type. A null string argument removes its key instead of sending null.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 修改密码 (account.changePassword)；密码为 RsaUtils 加密后的值 */
public class ChangePasswordRequest extends JsonRequest {

    public void setSid(String sid) {
        put("sid", sid);
    }

    public void setOldPassword(String oldPassword) {
        put("oldPassword", oldPassword);
    }

    public void setNewPassword(String newPassword) {
        put("newPassword", newPassword);
    }

    public void setType(int type) {
        put("type", Integer.valueOf(type));
    }

    public String getNewPassword() {
        return getString("newPassword");
    }
}
