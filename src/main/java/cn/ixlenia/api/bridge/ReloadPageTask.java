/*
 * Reloads the page in the given WebView, which must be a BrowserTab for the cast to work.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BrowserTab;

final class ReloadPageTask implements Runnable {

    final WebView webView;

    ReloadPageTask(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        ((BrowserTab) webView).reload();
    }
}
