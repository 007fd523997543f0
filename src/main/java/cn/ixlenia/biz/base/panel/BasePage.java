/*
 * Adapts a BrowserTab to the panel lifecycle: each host call is forwarded to the tab, so the tab's
 * loading, pausing, history and teardown follow the panel's.
 */
package cn.ixlenia.biz.base.panel;

import android.content.Context;

import cn.ixlenia.biz.base.browser.BrowserTab;

/** A main-screen tab that is one web page: a URL handed as data loads it. */
public class BasePage extends BasePanel {

    private final BrowserTab tab;

    public BasePage(Context context, BrowserTab tab) {
        super(context, tab);
        this.tab = tab;
    }

    @Override
    public void onData(Object data) {
        // super runs first so the first-entry flag is updated; any String, on entry or on return,
        // is opened in the tab, and other data is ignored here.
        super.onData(data);
        if (data instanceof String) {
            tab.open((String) data);
        }
    }

    @Override
    public void onResume() {
        tab.onResume();
    }

    @Override
    public void onPause() {
        tab.onPause();
    }

    @Override
    public boolean handleBack() {
        if (tab.canGoBack()) {
            tab.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void scrollToTop() {
        tab.pageUp(true);
    }

    @Override
    public void onDestroy() {
        tab.destroy();
    }
}
