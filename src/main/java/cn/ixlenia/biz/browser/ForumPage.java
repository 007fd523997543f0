/*
 * Hosts a forum web page with a toolbar of back, forward, refresh-or-stop and bookmark controls.
 * The constructor wires a chrome client, a ForumWebViewClient and a download listener to the
 * shared container, and reads the no-images preference. show registers for title and no-image
 * events and opens the given URL; hide unregisters them and destroys the container, so nothing may
 * use the container after hide. ForumWebViewClient reads and writes the package-visible fields
 * (buttons, headers, lastUrl, historyCleared) to keep the toolbar and bookmark box in step with
 * each page load.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePage;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.Bookmark;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ForumPage extends BasePage
		implements
			View.OnClickListener,
			CompoundButton.OnCheckedChangeListener
{

	private ImageButton refreshButton;
	ImageButton backButton;
	ImageButton forwardButton;
	CheckBox bookmarkCheckBox;
	TextView titleView;
	/**
	 * Headers passed with each link the web view client opens; after every finished page it holds
	 * at most a Referer set to that page's original URL.
	 */
	Map extraHeaders;
	/**
	 * Reset by show; the web view client clears history on the first finished page and then sets
	 * this, so that page becomes the bottom of the back stack.
	 */
	boolean historyCleared;
	/**
	 * Last URL opened by the web view client; a later link to this same URL goes back instead of
	 * loading again.
	 */
	String lastUrl;
	/**
	 * Whether the refresh button currently shows the stop icon; kept by setLoadingState.
	 */
	private boolean loading;
	Bookmark bookmarks;

	public ForumPage(Context context)
	{
		super(context, R.layout.main_forum_page);
		loading = false;
		extraHeaders = new HashMap();
		bookmarks = DaoFactory.getDao(Bookmark.class);
		ForumWebChromeClient webChromeClient = new ForumWebChromeClient(this, findView(R.id.loadingProgressIndicator));
		container.setWebChromeClient(webChromeClient);
		container.setWebViewClient(new ForumWebViewClient(this));
		container.setDownloadListener(new ForumDownloadListener(this));
		WebSettings webSettings = container.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// Forum pages are always fetched from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Images load unless the pref_no_images preference is true; later changes arrive through
		// the TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE event.
		webSettings.setLoadsImagesAutomatically(!appUtil.getPreferences().getBoolean(
				"pref_no_images", false));
		initToolbar();
		refreshButton = (ImageButton) findView(R.id.btnBrowserRefreshOrStopLoading);
		refreshButton.setOnClickListener(this);
		backButton = (ImageButton) findView(R.id.btnBrowserBack);
		backButton.setOnClickListener(this);
		forwardButton = (ImageButton) findView(R.id.btnBrowserForward);
		forwardButton.setOnClickListener(this);
		bookmarkCheckBox = (CheckBox) findView(R.id.cbBrowserBookmark);
		bookmarkCheckBox.setOnCheckedChangeListener(this);

	}

	private void initToolbar()
	{
		titleView = (TextView) findView(R.id.tvHeaderBarTitle);
		findView(R.id.btnHeaderBarBack).setOnClickListener(this);
		findView(R.id.btnSearch).setVisibility(View.INVISIBLE);
		titleView.setOnClickListener(this);
	}

	@Override
	public void show(Object param)
	{
		eventBus.register(EventType.WEBVIEW_EVENT_SET_TITLE, this);
		eventBus.register(EventType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, this);
		// Lets the web view client clear history again on the first page finished after this show.
		historyCleared = false;
		if (param != null)
			container.open((String) param);
		// Both history buttons start disabled; onPageFinished in the web view client enables them
		// from canGoBack and canGoForward.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
	}

	@Override
	public void hide()
	{
		eventBus.unregister(EventType.WEBVIEW_EVENT_SET_TITLE, this);
		eventBus.unregister(EventType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, this);
		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null)
			parent.removeView(container);
		// The container is detached from its parent before it is destroyed, and it cannot be used
		// again after this.
		container.clearCache(true);
		container.destroy();
	}

	@Override
	public boolean onBackPressed()
	{
		return super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Any exception from a click is caught and dropped, so a failed navigation leaves the page
		// as it was.
		try
		{
			switch (v.getId())
			{
				case R.id.btnBrowserBack :
					container.goBack();
					break;
				case R.id.btnBrowserForward :
					container.goForward();
					break;
				case R.id.btnHeaderBarBack :
					eventBus.send(EventType.POP_PAGE, null, 3);
					break;
				case R.id.tvHeaderBarTitle :
					handleTitleClick(container, false);
					break;
				case R.id.btnBrowserRefreshOrStopLoading :
					reloadOrStop();
					break;
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Stops the page when loading is true, otherwise reloads it, then flips the flag; any
	 * exception is caught and dropped.
	 */
	public void reloadOrStop()
	{
		try
		{
			setLoadingState(loading);
			if (loading)
				container.stopLoading();
			else
				container.reload();
			loading = !loading;
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Shows the stop icon while true and the refresh icon while false, and stores the flag; the
	 * web view client calls this with true on page start and false on page finish.
	 */
	public void setLoadingState(boolean flag)
	{
		if (flag)
			refreshButton.setImageResource(R.drawable.btn_browser_control_stop_selector);
		else
			refreshButton
					.setImageResource(R.drawable.btn_browser_control_refresh_selector);
		loading = flag;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
	{
		Logger.debug((new StringBuilder())
				.append(compoundbutton.isEnabled()).append(",")
				.append(compoundbutton.isPressed()).toString());
		// Only a tap on an enabled box acts: setChecked from onPageFinished leaves the box
		// unpressed, and the box is disabled while a page loads, so checks made by code add or
		// remove no bookmark.
		if (!compoundbutton.isEnabled() || !compoundbutton.isPressed()
				|| container == null)
			return;
		if (flag)
		{
			// add a bookmark
			String url = container.getOriginalUrl();
			Logger.debug((new StringBuilder()).append(url).append(",").toString());
			String title;
			// A page without a title falls back to its URL, so a bookmark is still added whenever
			// the URL is non-null.
			if (container.getTitle() != null)
			{
				title = container.getTitle();
			}
			else
			{
				title = url;
			}
			Logger.debug((new StringBuilder()).append(url).append(",")
					.append(title).toString());
			if (url != null && title != null)
			{
				int result = bookmarks.addBookmark(title, url);
				Logger.debug((new StringBuilder()).append(result).toString());
				// Only a positive result from addBookmark shows the toast and sends
				// FAVORITE_BOOKMARK_ADD.
				if (result > 0)
				{
					appUtil.showToast((new StringBuilder()).append("收藏成功!").toString(),
							null, 0, 0);
					eventBus.send(EventType.FAVORITE_BOOKMARK_ADD, null, 3);
					
				}
			}
		}
		else
		{
			Logger.debug((new StringBuilder()).append(bookmarks).append(",")
					.toString());
			// remove bookmark
			String url = container.getOriginalUrl();
			if (url != null)
			{
				// Removal keys on the original URL, the same value passed to addBookmark.
				Integer result = bookmarks.removeBookmark(url);
				Logger.debug((new StringBuilder()).append(result).toString());
				if (result > 0)
				{
					appUtil.showToast((new StringBuilder()).append("取消成功!").toString(),
							null, 0, 0);
					eventBus.send(EventType.FAVORITE_BOOKMARK_REMOVE, null, 3);
				}
			}
		}
		// Reported on each tap that passed the check above, whether or not the bookmark store
		// changed.
		EventStatReporter.getInstance().report("btn_collet`lt``");

	}

	@Override
	public void handleEvent(DownloadEventMessage event)
	{
		switch (event.type)
		{
			case WEBVIEW_EVENT_SET_TITLE :
				// Only titles from this page's own container are shown, since other web views send
				// the same event.
				if (container == event.source)
					titleView.setText((String) event.data);
				break;
			case TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE :
			{
				Boolean isNoImageModeOn = (Boolean) event.data;
				// The event carries whether no-image mode is on, so the setting is inverted before
				// it is applied to the live settings.
				container.getSettings().setLoadsImagesAutomatically(
						!isNoImageModeOn);
				break;
			}
			default :
				break;
		}
	}
}
