/*
 * Shows a web page under a header bar whose title follows the page's title events. The constructor
 * sets a default web view client and wires the back button, the title click listener and the
 * search button, which is live only when VestMode.isVestRestricted(5) is true and hidden
 * otherwise. show registers for title events and opens the given URL; hide unregisters, releases
 * the web cache and destroys the container. The back key is never consumed here.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.browser.DefaultWebViewClient;
import cn.ixlenia.biz.base.page.BasePage;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

public class SpecialWebPage extends BasePage implements View.OnClickListener
{
    private TextView titleView;

    public SpecialWebPage(Context context)
    {
        super(context, R.layout.main_special_page);
        container.setWebViewClient(new DefaultWebViewClient());
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        if(VestMode.isVestRestricted(5))
        {
            findView(R.id.btnSearch).setOnClickListener(this);
        } else
        {
            findView(R.id.btnSearch).setVisibility(View.INVISIBLE);
        }
        titleView = (TextView)findView(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(new SpecialTitleClickListener(this));
    }

    @Override
    public void show(Object param)
    {
        eventBus.register(EventType.WEBVIEW_EVENT_SET_TITLE, this);
        if(param != null)
        {
            container.open((String)param);
        }
        onVisibilityChanged(true);
    }

    @Override
    public void hide()
    {
        eventBus.unregister(EventType.WEBVIEW_EVENT_SET_TITLE, this);
        appUtil.releaseWebCache();
        // A null or already destroyed container stops here, so repeated hide calls report hidden
        // and destroy only once, while the unregister and cache release above still run each time.
        if(container == null || container.isDestroyed()) return;
        onVisibilityChanged(false);
        ViewGroup viewGroup = (ViewGroup)container.getParent();
        if(viewGroup != null)
        {
            viewGroup.removeView(container);
        }
        container.destroy();
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning false leaves the back key to the caller instead of going back in the web view
        // history.
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.btnHeaderBarBack:
            eventBus.send(EventType.POP_PAGE, null, 3);
            break;
        case R.id.btnSearch:
            PageJumper.openSearchPage();
            EventStatReporter.getInstance().report("btn_newsearch`lby``");
            break;
        }
    }

    @Override
    public void handleEvent(DownloadEventMessage event)
    {
        switch(event.type)
        {
        case WEBVIEW_EVENT_SET_TITLE:
            // Titles from other web views are ignored; all other events go to BasePage's handler.
            if(container == event.source)
            {
                titleView.setText((String)event.data);
            }
            break;
        default:
            super.handleEvent(event);
            break;
        }
    }
}
