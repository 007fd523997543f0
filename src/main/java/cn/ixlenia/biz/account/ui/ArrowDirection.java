/*
 * Two states for the history drop-down arrow image: up or down.
 */
package cn.ixlenia.biz.account.ui;

/**
 * 输入框下拉箭头的方向
 * 
 */
enum ArrowDirection {
	UP, DOWN
}
