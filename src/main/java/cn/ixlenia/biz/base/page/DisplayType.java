/*
 * PageManager.show pauses and hides the page below only for TYPE_NORMAL.
 */
package cn.ixlenia.biz.base.page;

/** How the page stack shows a page: over the whole screen, or as a dialog over the page below. */
public enum DisplayType {
    TYPE_NORMAL,
    TYPE_DIALOG
}
