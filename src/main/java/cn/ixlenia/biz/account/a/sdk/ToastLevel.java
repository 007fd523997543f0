/*
 * Kinds of toast message; SUCCESS picks a tick icon, and ERROR keeps the default one.
 */
package cn.ixlenia.biz.account.a.sdk;

/**
 * 提醒信息的类型
 */
public enum ToastLevel {
	SUCCESS,
	ERROR;

}
