/*
 * Shows a remote URL in the inherited webView, switching between a loading view, an error view and
 * the web content. RemoteWebViewClient drives the switch: a page start shows the loading view, and
 * a page finish or error calls refreshState, which reads loadFailed and the network state. show
 * registers for title events and loads the URL. hide unregisters, removes the webView from its
 * parent and destroys it. The header buttons go back, refresh with the cache cleared, or reload.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePage;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class RemotePage extends BasePage implements View.OnClickListener
{

    View netErrorView;
    View loadingView;

    private ImageView errorImage;
    private TextView errorText;

    private TextView titleView;

    /**
     * Set by RemoteWebViewClient on an error and cleared only by the refresh and reload buttons,
     * so later page-finished callbacks keep showing the error until a button is pressed.
     */
    boolean loadFailed = false;

    HttpClient httpClient= new DefaultHttpClient();

    public RemotePage(Context context)
    {
        super(context, R.layout.remote_page);
        webView.setWebViewClient(new RemoteWebViewClient(this));
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        titleView = (TextView) findView(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(new TitleClickListener(this));
        Button btnSelectAll = (Button) findView(R.id.btnSelectAll);
        String btnTxtRefresh = context.getResources().getString(R.string.refresh);
        // The header's select-all button is relabelled and used as the refresh button.
        btnSelectAll.setText(btnTxtRefresh);
        btnSelectAll.setVisibility(View.VISIBLE);
        btnSelectAll.setOnClickListener(this);
        Button btnReload = (Button) findView(R.id.btnReload);
        btnReload.setOnClickListener(this);
        View loadingRv = findView(R.id.loadingRv);
        // 网络错误
        netErrorView = loadingRv.findViewById(R.id.llNetWorkUnavailableNotice);
        // 修改重载按钮
        Button reLoadBtn = (Button) loadingRv.findViewById(R.id.btnReload);
        reLoadBtn.setVisibility(View.GONE);

        loadingRv.findViewById(R.id.loadingView).setVisibility(View.GONE);
        errorImage = (ImageView) netErrorView.findViewById(R.id.net_err_img);
        errorText = (TextView) netErrorView.findViewById(R.id.net_err_text);

        // 加载中
        loadingView = findView(R.id.loadingTv);
        // 控制显示加载中布局
        netErrorView.setVisibility(View.GONE);
        // The page starts in the loading state until the web client reports a finish or an error.
        loadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        webView.setOnTouchListener(new TouchFocusListener(this));
    }

    @Override
    public void show(Object data)
    {
        // This registration is undone in hide(). data must be a String URL; with null, the page
        // stays in the loading state.
        eventCenter.register(EventType.WEBVIEW_EVENT_SET_TITLE, this);
        if (data != null)
        {
            webView.loadUrl((String) data);
            return;
        }
    }

    final void refreshState()
    {
        // An unavailable network takes precedence over loadFailed. Both lead to showError, which
        // then picks the offline image and text.
        if (NetworkMonitor.getNetworkType() == NetworkInfo.UNAVAILABLE)
        {
            showError();
            return;
        }
        if (loadFailed)
        {
            showError();
        }
        else
        {
            webView.setVisibility(View.VISIBLE);
            netErrorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void hide()
    {
        eventCenter.unregister(EventType.WEBVIEW_EVENT_SET_TITLE, this);
        app.releaseWebCache();
        // 清除webview内存泄露
        if (webView != null && !webView.isDestroyed())
        {
            // The webView is removed from the layout before it is destroyed, and the isDestroyed
            // check skips both steps on a second hide.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null)
            {
                parent.removeView(webView);
            }
            webView.destroy();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Always returns true. It steps back through the web history when possible and otherwise
        // posts a page pop.
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        else
        {
            eventCenter.post(EventType.POP_PAGE, null, 3);
            return true;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btnHeaderBarBack:
            onBackPressed();
            break;
        case R.id.btnSelectAll:
            // 重新加载
            loadFailed = false;
            // Refresh clears the web cache before reloading, while btnReload below reloads without
            // clearing it.
            webView.clearCache(true);
            // refreshState runs with loadFailed already false, so the content shows at once, or
            // the error view if offline, until onPageStarted switches to loading.
            refreshState();
            webView.reload();
            break;
        case R.id.btnReload:
            loadFailed = false;
            refreshState();
            webView.reload();
            break;
        default:
            break;
        }
    }

    @Override
    public void onEvent(DownloadEventMessage event)
    {
        switch (event.type)
        {
        case WEBVIEW_EVENT_SET_TITLE:
            // Only titles from this page's own webView are shown, and events from other sources
            // are dropped.
            if (event.source == webView)
            {
                String t = (String) event.data;
                titleView.setText(t);
            }
            break;

        default:
            super.onEvent(event);
            break;
        }
    }

    private void showError()
    {
        // Defaults to the load-error image and text, and the offline pair replaces them when the
        // network is unavailable.
        int imgId = R.drawable.load_err;
        int textId = R.string.network_load_err;
        NetworkInfo state = NetworkMonitor.getNetworkType();
        if (state == NetworkInfo.UNAVAILABLE)
        {
            imgId = R.drawable.net;
            textId = R.string.more_packet_network_unavailable_notice;
        }
        errorImage.setBackgroundResource(imgId);
        errorText.setText(textId);
        netErrorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

}
