/*
 * Names the login and registration operations the SDK can perform.
 */
package cn.ixlenia.biz.account.a.sdk;

/**
 * 登录与注册相关的操作类型
 */
public enum LoginType {
	Login,//执行登录
	Reg,//执行注册
	SmsCodeLogin,//验证码快速登录
	SendSmsCode,//发送验证码
	TicketLogin;//票据登录
}
