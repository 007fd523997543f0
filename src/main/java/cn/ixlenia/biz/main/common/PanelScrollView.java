/*
 * Walks the scroll view's child tree to drive its panels. loadData calls onShow on every
 * PageLifecycle view it finds, setActive(false) calls onPause on them, and setActive(true) calls
 * refresh on BasePanel views. Each walk stops descending at the first matching view, so panels
 * nested inside a matched view are left to that view to handle.
 */
package cn.ixlenia.biz.main.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.ixlenia.biz.base.page.PageLifecycle;

/**
 * The home tab's scroll view. Its panels (every PageLifecycle view inside it) are shown, and so
 * ask for their data, by loadData, and paused while the tab is not active.
 */
public class PanelScrollView extends ScrollView {

    public PanelScrollView(Context context) {
        super(context);
    }

    public PanelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows every panel, which sends each one's request; force marks a reload asked for by the user. */
    public void loadData(boolean force) {
        // The flag passed to onShow is 1 for a forced load and 0 otherwise.
        showPanels(this, force ? 1 : 0);
    }

    public void setActive(boolean active) {
        if (!active) {
            pausePanels(this);
        } else {
            // Reactivation calls refresh on the panels rather than onShow, so it does not start a
            // new load.
            refreshPanels(this);
        }
    }

    private void showPanels(View view, int flag) {
        // The walk returns here without visiting this view's children, even when the view is also
        // a ViewGroup.
        if (view instanceof PageLifecycle) {
            ((PageLifecycle) view).onShow(flag);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showPanels(group.getChildAt(i), flag);
            }
        }
    }

    private void pausePanels(View view) {
        if (view instanceof PageLifecycle) {
            ((PageLifecycle) view).onPause(0);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                pausePanels(group.getChildAt(i));
            }
        }
    }

    private void refreshPanels(View view) {
        // This walk matches BasePanel, not PageLifecycle, so a PageLifecycle view that is not a
        // BasePanel is paused but is never refreshed.
        if (view instanceof BasePanel) {
            ((BasePanel) view).refresh();
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshPanels(group.getChildAt(i));
            }
        }
    }
}
