/*
 * Drives ForumPage's navigation and toolbar from web view callbacks. Links are opened through the
 * page's container with its extra headers, page start shows the stop icon and disables the
 * bookmark box, and page finish updates the back and forward buttons, the bookmark box and the
 * Referer header for the next link.
 */
package cn.ixlenia.biz.browser;

import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BaseWebViewClient;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.url.UrlUtils;

class ForumWebViewClient extends BaseWebViewClient
{
	final ForumPage page;

	ForumWebViewClient(ForumPage forumpage)
	{
		super();
		page = forumpage;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webview, String url)
	{
		boolean flag = false;
		// A link equal to the last one opened goes back in history instead of loading again.
		if (page.lastUrl != null && url != null && url.equals(page.lastUrl))
		{
			page.container.goBack();
		}
		else
		{
			// In a browser tab, a link to the URL already shown is not opened again.
			if (BrowserTab.isBrowserTab(webview)
					&& UrlUtils.isSameUrl(url, webview.getUrl()))
				flag = true;
			if (!flag)
			{
				page.container.open(url, page.extraHeaders);
				page.lastUrl = url;
			}
		}
		// Always true, so the web view never loads the link itself; the container's open call does
		// it with the extra headers.
		return true;
	}

	@Override
	public void onPageFinished(WebView webview, String url)
	{
		super.onPageFinished(webview, url);
		// History is cleared once per show, so the back button cannot return past the first page.
		if (!page.historyCleared)
		{
			page.historyCleared = true;
			webview.clearHistory();
		}
		if (page.container.canGoBack())
			page.backButton.setEnabled(true);
		else
			page.backButton.setEnabled(false);
		if (page.container.canGoForward())
			page.forwardButton.setEnabled(true);
		else
			page.forwardButton.setEnabled(false);
		page.setLoadingState(false);
		page.bookmarkCheckBox.setEnabled(true);
		if (page.bookmarks.isBookmarked(url))
		{
			page.bookmarkCheckBox.setChecked(true);
		}
		else
			page.bookmarkCheckBox.setChecked(false);
		// The Referer for the next link comes from this finished page's original URL.
		page.extraHeaders.clear();
		String referer = webview.getOriginalUrl();
		if (referer != null)
			page.extraHeaders.put("Referer", referer);
	}

	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon)
	{
		super.onPageStarted(webview, url, favicon);
		page.setLoadingState(true);
		page.bookmarkCheckBox.setEnabled(false);
		boolean flag = false;
		// Below SDK 11, a load that starts for the URL already shown in a browser tab is stopped.
		if (android.os.Build.VERSION.SDK_INT < 11
				&& BrowserTab.isBrowserTab(webview)
				&& UrlUtils.isSameUrl(url, webview.getUrl()))
			flag = true;
		if (flag)
			webview.stopLoading();
	}
}
