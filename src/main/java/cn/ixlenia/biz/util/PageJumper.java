package cn.ixlenia.biz.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.activity.MessageBoxActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.app.PageIds;

import org.json.JSONObject;

public class PageJumper
{

    public static String getHtmlRootUrl(Context context)
    {
        return (new StringBuilder("file://")).append(context.getFilesDir()).append("/html").toString();
    }

    public static void openSearchPage()
    {
        PageRequest pageRequest = new PageRequest(PageIds.PAGE_ID_SEARCH_VIEW, null);
        NineGameClientApplication.getInstance().getEventBus().post(EventType.SWITCH_PAGE, pageRequest, 3);
    }

    public static void openSearchResultPage(Context context, String keywords)
    {
        // The keywords are URI-encoded, so "a b" becomes keyword=a%20b.
        String searchUrl = (new StringBuilder(String.valueOf(getHtmlRootUrl(context)))).append("/search.html?keyword=").append(Uri.encode(keywords)).toString();
        NineGameClientApplication.getInstance().getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_SEARCH_RESULT, searchUrl), 3);
    }

    public static void openGameDetailPage(int gameId)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // Starts from getHtmlRootPath rather than getHtmlRootUrl, then passes the URL through the
        // app's URL builder before posting.
        String detailPage = (new StringBuilder("file://")).append(app.getHtmlRootPath()).append("/game/detail.html?gameId=").append(gameId).toString();
        detailPage = app.getUrlBuilder().build(detailPage);
        DownloadEventBus bus = app.getEventBus();
        PageRequest request = new PageRequest(PageIds.PAGE_ID_GAME_DETAIL, detailPage);
        bus.post(EventType.SWITCH_PAGE, request, 3);
    }

    /**
     * The params object travels as its JSON string under params and is left out when null.
     */
    public static void openPageByType(String type, JSONObject params)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Intent pageIntent = new Intent(app, MainActivity.class);
        // A new task is required because the activity is started from the application context,
        // not from an Activity.
        pageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pageIntent.putExtra("request", "request_jump_to_page");
        pageIntent.putExtra("page_type", type);
        if (params != null)
            pageIntent.putExtra("params", params.toString());
        app.startActivity(pageIntent);
    }

    public static void openPageInMain(PageIds pageId, String extra)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Intent newIntent = new Intent(app, MainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("request", "request_jump_to_page");
        // The page travels as its enum ordinal, so the receiving activity must map that ordinal
        // back; reordering PageIds changes which page an intent already sent will open.
        newIntent.putExtra("page_id", pageId.ordinal());
        newIntent.putExtra("url", extra);
        app.startActivity(newIntent);
    }

    public static void openQuickDownloadPage(PageIds pageId, String extra)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Intent newIntent = new Intent(app, MainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("request", "request_jump_to_page");
        newIntent.putExtra("page_id", pageId.ordinal());
        newIntent.putExtra("url", extra);
        // Identical to openPageInMain apart from this extra flag.
        newIntent.putExtra("for_quick_download", true);
        app.startActivity(newIntent);
    }
    /**
     * Targets MessageBoxActivity with no request extra; only dialog_id and the bundle are sent.
     */
    public static void showMessageBox(int dialogId, Bundle extra)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Intent newIntent = new Intent(app, MessageBoxActivity.class);
        newIntent.putExtra("dialog_id", dialogId);
        newIntent.putExtra("extra_bundle", extra);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(newIntent);
    }
    
    public static void showDialogInMain(int dialogId, Bundle extra)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Intent newIntent = new Intent(app, MainActivity.class);
        newIntent.putExtra("dialog_id", dialogId);
        newIntent.putExtra("extra_bundle", extra);
        // Unlike showMessageBox, this shows the dialog in MainActivity, which picks the action by
        // this request value.
        newIntent.putExtra("request", "request_show_dialog");
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(newIntent);
    }
    
}
