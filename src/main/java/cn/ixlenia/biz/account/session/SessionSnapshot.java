package cn.ixlenia.biz.account.session;

import java.io.Serializable;

/**
 * 用户会话快照
 *
 */
public class SessionSnapshot implements Serializable {

}
