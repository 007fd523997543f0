package cn.ixlenia.biz.account.common;

/** 登录方式：WEB_LOGIN 为网页发起的登录 */
public enum LoginMode {
    WEB_LOGIN
}
