/*
 * When the web view reports the page finished, this lets the default client handle the event first
 * and then sets the detail page's pageLoaded flag.
 */
package cn.ixlenia.biz.browser;

import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.DefaultWebViewClient;

/** The detail page's client: marks the page's web view loaded once its page finished. */
class GameDetailWebViewClient extends DefaultWebViewClient {

    final GameDetailPage page;

    GameDetailWebViewClient(GameDetailPage page) {
        this.page = page;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        page.pageLoaded = true;
    }
}
