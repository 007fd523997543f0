/*
 * Immutable value with three final fields set once in the constructor; receivers read the fields
 * directly, as there are no getters.
 */
package cn.ixlenia.module.event;

import cn.ixlenia.app.PageIds;

/** SWITCH_INDEX: a main-screen tab and the sub-tab to select in it. */
public class SwitchIndexEvent {
    public final PageIds pageId;
    public final String pageType;
    public final int tabIndex;

    public SwitchIndexEvent(PageIds pageId, String pageType, int tabIndex) {
        this.pageId = pageId;
        this.pageType = pageType;
        this.tabIndex = tabIndex;
    }
}
