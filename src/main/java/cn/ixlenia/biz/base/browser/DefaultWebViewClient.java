/*
 * Decides per URL whether the web view loads it itself or hands it to another app through an
 * ACTION_VIEW intent.
 */
package cn.ixlenia.biz.base.browser;

import android.webkit.WebView;

/**
 * Keeps links in the same web view: http and file links load in place; other schemes (tel:,
 * market:...) are left to the system.
 */
public class DefaultWebViewClient extends BaseWebViewClient {

    public DefaultWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The "http" prefix also matches https; javascript: URLs stay in the view as well.
        if (url != null && (url.startsWith("http") || url.startsWith("file:")
                || url.startsWith("javascript:"))) {
            return false;
        }
        try {
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
