/*
 * Mirrors the web view's load progress in a progress line: the line's width is set to the same
 * fraction of the web view's width, and the line is hidden once loading completes.
 */
package cn.ixlenia.biz.browser;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BaseWebChromeClient;

/** Draws the forum page's load progress as the width of its progress line. */
class ForumWebChromeClient extends BaseWebChromeClient {

    final ForumPage page;
    final View progressView;

    ForumWebChromeClient(ForumPage page, View progressView) {
        this.page = page;
        this.progressView = progressView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // A page built without a progress line still gets the base class's progress handling.
        if (progressView == null) {
            return;
        }
        ViewGroup.LayoutParams params = progressView.getLayoutParams();
        // The multiplication comes before the division, so integer math keeps its precision: a
        // 1080 px view at 40 gives 432 px, and at 100 the width drops to 0 so the finished line
        // disappears.
        params.width = newProgress >= 100 ? 0 : view.getWidth() * newProgress / 100;
        progressView.setLayoutParams(params);
    }
}
