package cn.ixlenia.biz.base.browser;

import android.webkit.WebViewClient;

/** The web view client the page clients extend. */
public class BaseWebViewClient extends WebViewClient {
}
