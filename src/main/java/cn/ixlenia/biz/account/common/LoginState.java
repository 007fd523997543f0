package cn.ixlenia.biz.account.common;

/** 登录状态变化 */
public enum LoginState {
    LOGINED,
    UNLOGINED,
    UPDATE_NICKNAME
}
