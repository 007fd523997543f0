/*
 * Feeds WebView progress and titles into LoginWebPage: a bar view's width tracks load progress and
 * the header shows a shortened page title.
 */
package cn.ixlenia.biz.account.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BaseWebChromeClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProgressTitleChromeClient extends BaseWebChromeClient {
    View progressBar;
    private final Pattern titlePattern = Pattern.compile("^([^ _-]*)");
    final LoginWebPage host;

    public ProgressTitleChromeClient(LoginWebPage loginWebPage, View progressBar) {
        this.host = loginWebPage;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView webView, int i) {
        // The bar is only resized while visible.
        if (this.progressBar != null && this.progressBar.getVisibility() == View.VISIBLE) {
            // Width is the WebView's width scaled by the percent; for a 720-pixel view at 45 this
            // gives 324, and at 100 it equals the full width, which posts ResetProgressRunnable to
            // shrink the bar to zero.
            int width = (webView.getWidth() * i) / 100;
            ViewGroup.LayoutParams layoutParams = this.progressBar.getLayoutParams();
            layoutParams.width = width;
            this.progressBar.requestLayout();
            if (width == webView.getWidth()) {
                webView.post(new ResetProgressRunnable(this));
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String str) {
        super.onReceivedTitle(webView, str);
        if (str != null) {
            Matcher matcher = this.titlePattern.matcher(str);
            // The pattern keeps the text before the first space, underscore or hyphen, so "Login -
            // Account" becomes "Login", while "Not Found" is kept whole instead of being cut to
            // "Not".
            if ("Not Found".equals(str) || !matcher.find()) {
                this.host.titleView.setText(str);
            } else {
                this.host.titleView.setText(matcher.group(1));
            }
        }
    }
}
