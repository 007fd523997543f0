/*
 * Feeds WebView callbacks back into RemotePage. A page start forces the loading view, and a finish
 * asks refreshState for either the content or the error view. An error sets loadFailed first, so
 * refreshState shows the error view.
 */
package cn.ixlenia.biz.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.DefaultWebViewClient;
import cn.ixlenia.module.log.Logger;

class RemoteWebViewClient extends DefaultWebViewClient
{

    final RemotePage page;

    RemoteWebViewClient(RemotePage remotePage)
    {
        this.page = remotePage;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.log("aaaa>>>>" + errorCode + "," + description + "," + failingUrl);
        // loadFailed must be set before refreshState, which reads it to choose the error view.
        page.loadFailed = true;
        page.refreshState();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        page.refreshState();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        page.netErrorView.setVisibility(View.GONE);
        // 加载中显示布局
        page.loadingView.setVisibility(View.VISIBLE);
        page.webView.setVisibility(View.GONE);
    }

}
