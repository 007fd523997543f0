/*
 * Untyped row callback; a receiver must cast both arguments to Integer.
 */
package cn.ixlenia.biz.account.common;

/**
 * 帐号历史列表的行操作：intent 为 Integer 0 删除、1 选中，data 为行位置（Integer）。
 */
public interface AccountListListener {
    void onAction(Object intent, Object data);
}
