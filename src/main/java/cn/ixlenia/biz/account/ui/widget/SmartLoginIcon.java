/*
 * Wraps one view and toggles it between VISIBLE and GONE; init(), setup() and show() all make it
 * visible.
 */
package cn.ixlenia.biz.account.ui.widget;

import android.view.View;

/**
 * The one-key login entry of an account screen (a TextView on the dialogs, a row on the pages):
 * shown or hidden as the screen asks.
 */
public class SmartLoginIcon {
    private final View view;

    public SmartLoginIcon(View view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden entry takes no layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void init(boolean visible) {
        setVisible(visible);
    }

    public void init() {
        setVisible(true);
    }

    public void setup() {
        setVisible(true);
    }

    public void show() {
        setVisible(true);
    }
}
