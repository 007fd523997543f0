/*
 * Two outcomes only; there's no value for pending or partial.
 */
package cn.ixlenia.biz.account.common;

/** 帐号模块初始化结果 */
public enum InitStatus {
    SUCC,
    FAIL
}
