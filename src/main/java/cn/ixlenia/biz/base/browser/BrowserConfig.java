/*
 * Holds one shared default config whose apply turns on JavaScript and file access in the given
 * settings.
 */
package cn.ixlenia.biz.base.browser;

import android.webkit.WebSettings;

/** Settings given to each {@link BrowserTab} on top of the app's web setup. */
public class BrowserConfig {

    private static final BrowserConfig DEFAULT = new BrowserConfig();

    public static BrowserConfig getDefaultConfig() {
        return DEFAULT;
    }

    /**
     * BrowserTab.init calls this after BusinessUtil.initWebView, so these two settings override
     * that call's values.
     */
    void apply(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
    }
}
