/*
 * Hosts a WebView for the account site's web login, with back, forward and refresh buttons that
 * drive the browser. AccountWebViewClient and ProgressTitleChromeClient both receive this page, so
 * they can reach its package-private fields and setLoading. onParamsSet loads the URL passed as
 * page data with the headers map, and back presses walk the browser history before leaving the
 * page.
 */
package cn.ixlenia.biz.account.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.ixlenia.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * In-app browser for the account site's web login: AccountWebViewClient routes its links (with a
 * Referer) and drives back/forward/refresh, ProgressTitleChromeClient the progress bar and title.
 * The page data is the URL to open.
 */
public class LoginWebPage extends AccountPage implements View.OnClickListener {
    /**
     * Not private, so the clients built with this page can read and set it.
     */
    String lastUrl;
    final WebView browser;
    /**
     * Sent with the URL loaded in onParamsSet; it starts empty.
     */
    final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Not private, so the web clients can read and set it.
     */
    boolean historyCleared;
    final View backButton;
    final View forwardButton;
    final CompoundButton refreshButton;
    /**
     * A set, so each entry appears once; it starts empty.
     */
    final Collection<String> whitelist = new HashSet<String>();
    final TextView titleView;
    private final View progressBar;

    public LoginWebPage(Context context) {
        super(context, R.layout.account_login_web_page);
        titleView = (TextView) findView(R.id.tvHeaderBarTitle);
        progressBar = findView(R.id.account_loginweb_progress);
        browser = (WebView) findView(R.id.account_loginweb_webview);
        // Must be on before any page loads, because the settings apply to later loads.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new AccountWebViewClient(this));
        browser.setWebChromeClient(new ProgressTitleChromeClient(this, progressBar));
        backButton = findView(R.id.account_loginweb_back_button);
        forwardButton = findView(R.id.account_loginweb_forward_button);
        refreshButton = (CompoundButton) findView(R.id.account_loginweb_refresh_button);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onParamsSet(Object params) {
        super.onParamsSet(params);
        if (params instanceof String) {
            // Data that is not a String only reaches the base class, and no page is loaded.
            browser.loadUrl((String) params, headers);
        }
    }

    void setLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the bar takes no layout space once loading stops.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_loginweb_back_button:
                browser.goBack();
                break;
            case R.id.account_loginweb_forward_button:
                browser.goForward();
                break;
            case R.id.account_loginweb_refresh_button:
                browser.reload();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        // Returning false lets the caller handle back once the browser has no history left.
        return false;
    }
}
