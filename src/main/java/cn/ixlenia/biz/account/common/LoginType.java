package cn.ixlenia.biz.account.common;

/** 登录来源：WEB_LOGIN 为网页发起的登录（与 LoginMode 同义） */
public enum LoginType {
    WEB_LOGIN
}
