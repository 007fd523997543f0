/*
 * A WebView that configures itself in every constructor through init: app setup, config, client,
 * title chrome client and JS bridge, after which it records itself in a weak set of live tabs.
 * open and runScript do nothing once destroy has run. destroy drops the tab from the set before
 * the WebView itself is torn down.
 */
package cn.ixlenia.biz.base.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.task.BackgroundExecutor;

/**
 * The web view of the app's pages: set up with the app's user agent and cache, with the JS bridge
 * installed as {@link #JS_INTERFACE_NAME}, and a title chrome client.
 */
public class BrowserTab extends WebView {

    /** The name pages use to reach the client: {@code NineGameClient.invoke(json)}. */
    public static final String JS_INTERFACE_NAME = "NineGameClient";

    /**
     * Weak keys let a tab that is never destroyed still be garbage-collected; WeakHashMap is not
     * thread-safe, so every access synchronizes on the set.
     */
    private static final Set<BrowserTab> LIVE_TABS =
            Collections.newSetFromMap(new WeakHashMap<BrowserTab, Boolean>());

    /**
     * Set once by destroy and never cleared; open, runScript and BasePage all check it.
     */
    private boolean destroyed;

    public BrowserTab(Context context) {
        this(context, new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
    }

    public BrowserTab(Context context, WebViewClient client, BrowserConfig config) {
        super(context);
        init(client, config);
    }

    public BrowserTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
    }

    private void init(WebViewClient client, BrowserConfig config) {
        BusinessUtil.initWebView(this);
        config.apply(getSettings());
        setWebViewClient(client);
        setWebChromeClient(new BaseWebChromeClient());
        // The bridge receives this tab and is exposed to page scripts under JS_INTERFACE_NAME.
        addJavascriptInterface(new NineGameClientJSBridge(this), JS_INTERFACE_NAME);
        synchronized (LIVE_TABS) {
            LIVE_TABS.add(this);
        }
    }

    public static boolean isBrowserTab(WebView view) {
        return view instanceof BrowserTab;
    }

    /** The tabs not yet destroyed. */
    public static List<BrowserTab> getLiveTabs() {
        synchronized (LIVE_TABS) {
            // Returns a copy, so callers may iterate while tabs are added or destroyed on other
            // threads.
            return new ArrayList<BrowserTab>(LIVE_TABS);
        }
    }

    public void open(String url) {
        open(url, null);
    }

    public void open(String url, Map<String, String> headers) {
        if (destroyed || url == null) {
            return;
        }
        // An empty header map takes the plain loadUrl path, the same as null.
        if (headers != null && !headers.isEmpty()) {
            loadUrl(url, headers);
        } else {
            loadUrl(url);
        }
    }

    /** Runs a script in the page, on the main thread; a destroyed tab ignores it. */
    public void runScript(final String script) {
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so a tab destroyed in between
                // skips the script; a script "f()" loads as "javascript:f()".
                if (!destroyed) {
                    loadUrl("javascript:" + script);
                }
            }
        });
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // A second destroy returns here, so super.destroy runs at most once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        synchronized (LIVE_TABS) {
            LIVE_TABS.remove(this);
        }
        super.destroy();
    }
}
