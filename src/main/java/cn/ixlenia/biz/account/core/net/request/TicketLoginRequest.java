/*
 * Holds the user name, the login ticket and accountId as the JSON body of a ticket login, with one
 * key per setter and the keys named as the setters are.
 */
package cn.ixlenia.biz.account.core.net.request;

/** 票据登录 (account.ticketLogin)；accountId 为图片验证码 */
public class TicketLoginRequest extends JsonRequest {

    public void setUserName(String userName) {
        put("userName", userName);
    }

    public void setTicket(String ticket) {
        put("ticket", ticket);
    }

    public void setAccountId(String accountId) {
        put("accountId", accountId);
    }
}
