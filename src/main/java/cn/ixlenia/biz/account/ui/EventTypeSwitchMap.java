/*
 * Maps EventType ordinals to case numbers 1 and 2 for a switch, and unlisted constants stay 0.
 * Each NoSuchFieldError catch lets the class load if that constant is absent at runtime.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.module.event.EventType;

class EventTypeSwitchMap {
    static final int[] switchMap = new int[EventType.values().length];

    static {
        try {
            switchMap[EventType.WEBVIEW_EVENT_SET_TITLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[EventType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
