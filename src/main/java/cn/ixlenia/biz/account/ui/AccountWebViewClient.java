/*
 * Drives navigation for the LoginWebPage passed in, reading and writing that page's fields. Each
 * followed link is loaded through host.browser with host.headers. Each finished page updates the
 * back, forward and refresh buttons and refills headers with a Referer for the next request.
 */
package cn.ixlenia.biz.account.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BaseWebViewClient;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.url.UrlUtils;

class AccountWebViewClient extends BaseWebViewClient {
    AccountWebViewClient(LoginWebPage loginWebPage) {
        host = loginWebPage;
    }

    final LoginWebPage host;

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // A link to the URL loaded last goes back instead of loading again, and a link to the page
        // a browser tab already shows is dropped. Returning true in every case keeps the WebView
        // from loading the URL itself.
        if (this.host.lastUrl != null && str != null && str.equals(this.host.lastUrl)) {
            host.browser.goBack();
        } else if (
                !(BrowserTab.isBrowserTab(webView) && UrlUtils.isSameUrl(str, webView.getUrl()))) {
            this.host.browser.loadUrl(str, this.host.headers);
            this.host.lastUrl = str;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        // Hide the page header on account pages
        if (str.contains("id.uc.cn")) {
            // Only the first element whose class is header is hidden, and only for URLs containing
            // the fixed host string.
            webView.loadUrl("javascript:document.getElementsByClassName(\"header\")[0].style.display=\"none\";");
        }
        // History is cleared once, after the first finished page, so back navigation stops at that
        // page.
        if (!this.host.historyCleared) {
            this.host.historyCleared = true;
            webView.clearHistory();
        }
        if (this.host.browser.canGoBack()) {
            this.host.backButton.setEnabled(true);
        } else {
            this.host.backButton.setEnabled(false);
        }
        if (this.host.browser.canGoForward()) {
            this.host.forwardButton.setEnabled(true);
        } else {
            this.host.forwardButton.setEnabled(false);
        }
        this.host.setLoading(false);
        this.host.refreshButton.setEnabled(true);
        // The refresh button is checked only when the exact URL is in host.whitelist.
        if (this.host.whitelist.contains(str)) {
            this.host.refreshButton.setChecked(true);
        } else {
            this.host.refreshButton.setChecked(false);
        }
        // Headers are rebuilt after each page, so the next loadUrl from shouldOverrideUrlLoading
        // sends this page's original URL as Referer; with no original URL none is sent.
        this.host.headers.clear();
        String originalUrl = webView.getOriginalUrl();
        if (originalUrl != null) {
            this.host.headers.put("Referer", originalUrl);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        super.onPageStarted(webView, str, bitmap);
        this.host.setLoading(true);
        this.host.refreshButton.setEnabled(false);
        // Stops loading only when all three hold: the API level is below HONEYCOMB, the view is a
        // browser tab, and the URL is the one already shown.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || !BrowserTab.isBrowserTab(webView) || !UrlUtils.isSameUrl(str, webView.getUrl()))) {
            webView.stopLoading();
        }
    }
}
