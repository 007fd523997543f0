/*
 * Lets a caller trigger a click on a panel's current item.
 */
package cn.ixlenia.biz.main.common;

/** A panel whose current item can be clicked through FocusImageView. */
public interface PanelLifecycle {
    void clickCurrent();
}
