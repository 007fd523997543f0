/*
 * Passes page titles from BrowserTab views to the app event bus, tagged with the sending view;
 * titles from other web views and null titles are not dispatched.
 */
package cn.ixlenia.biz.base.browser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

/** The chrome client of the tabs: a page title is posted as WEBVIEW_EVENT_SET_TITLE from its tab. */
public class BaseWebChromeClient extends WebChromeClient {

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (title != null && BrowserTab.isBrowserTab(view)) {
            NineGameClientApplication.getInstance().getEventBus()
                    .dispatch(EventType.WEBVIEW_EVENT_SET_TITLE, title, 3, view);
        }
    }
}
