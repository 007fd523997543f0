/*
 * Hooks a home panel implements: show and pause with a flag, hide, destroy, message handling and
 * refresh.
 */
package cn.ixlenia.biz.base.page;

import android.os.Message;

/** Lifecycle of a part shown on a page (the home panels). */
public interface PageLifecycle {
    void onShow(int flag);

    void onPause(int flag);

    void onHide();

    void onDestroy();

    boolean handleMessage(Message msg);

    void refresh();
}
