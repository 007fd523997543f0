/*
 * Builds a BrowserTab in the constructor and places it in the layout's browser_container. show
 * opens a String URL, visibility changes resume or pause the tab, and hide removes and destroys
 * it. Once destroyed, the tab ignores visibility changes and open calls, so showing the page again
 * after hide loads nothing.
 */
package cn.ixlenia.biz.base.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.browser.BrowserConfig;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.browser.DefaultWebViewClient;

/**
 * A web page over the main screen: the layout's {@code browser_container} holds a
 * {@link BrowserTab} (reached as {@link #container} or {@link #webView}). By default it opens the
 * URL it is given and destroys its tab when closed.
 */
public class BasePage extends BasePanel {

    /** The page's web view, under the two names the pages use. */
    public final BrowserTab container;
    public final BrowserTab webView;

    public BasePage(Context context, int layoutRes) {
        super(context, layoutRes);
        BrowserTab tab = new BrowserTab(context, new DefaultWebViewClient(),
                BrowserConfig.getDefaultConfig());
        this.container = tab;
        this.webView = tab;
        // The layout must contain browser_container; without it holder is null and the constructor
        // throws.
        ViewGroup holder = (ViewGroup) findView(R.id.browser_container);
        holder.addView(tab, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Pages start full screen with the header hidden; a layout without header_bar is left
        // unchanged.
        setPageMode(0);
    }

    /** 1: the header bar ({@code header_bar}) is shown; 0: the page fills the screen. */
    public void setPageMode(int mode) {
        View header = findView(R.id.header_bar);
        if (header != null) {
            header.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void show(Object data) {
        // Non-String data, including null, opens nothing; onParamsSet is not called here.
        if (data instanceof String) {
            container.open((String) data);
        }
        onVisibilityChanged(true);
    }

    @Override
    public void hide() {
        // The tab is paused before it is detached and destroyed; later visibility calls find it
        // destroyed and return.
        onVisibilityChanged(false);
        if (!container.isDestroyed()) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) {
                parent.removeView(container);
            }
            container.destroy();
        }
    }

    @Override
    public void onResume() {
        onVisibilityChanged(true);
    }

    @Override
    public void onPause() {
        onVisibilityChanged(false);
    }

    /** The web view runs its timers and media only while the page is visible. */
    public void onVisibilityChanged(boolean visible) {
        if (container.isDestroyed()) {
            return;
        }
        if (visible) {
            container.onResume();
        } else {
            container.onPause();
        }
    }

    public void scrollToTop() {
        handleTitleClick(container, true);
    }

    public void onTitleClick() {
        scrollToTop();
    }

    /** A tap on the title brings the page back to its top. */
    public void handleTitleClick(WebView view, boolean animate) {
        if (view == null) {
            return;
        }
        // With animate, pageUp(true) jumps to the top of the page; otherwise scrollTo(0, 0) moves
        // there directly.
        if (animate) {
            view.pageUp(true);
        } else {
            view.scrollTo(0, 0);
        }
    }
}
