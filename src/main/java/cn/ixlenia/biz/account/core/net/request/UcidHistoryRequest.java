package cn.ixlenia.biz.account.core.net.request;

/** 本机登录过的帐号 (account.ucidHistoryByDevice)，无参数 */
public class UcidHistoryRequest extends JsonRequest {
}
