/*
 * Selects which arrow image updateArrow shows for the account history list.
 */
package cn.ixlenia.biz.account.dialog;

/**
 * 箭头方向（帐户情况展开箭头）
 */
enum ArrowDirection {
    UP, DOWN
}
