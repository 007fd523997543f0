/*
 * Polls for push notices. The caller's prebuilt body string is posted as plain text to a page URL
 * with the client's query parameters. The raw reply text is returned unparsed under
 * notificationListKey, and parsing it is left to the caller.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

/**
 * Polls the push notices: sends the poll body (ucid, lasttime, applist, netenv, inittime) as plain
 * text and returns the reply ({total, noticelist}) under "notification_list".
 */
public class NotificationListRequest implements Operation {

    public static String bodyKey = "body";
    public static String notificationListKey = "notification_list";

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/tclient/getnotifications.html");
        ApiCall apiCall = new ApiCall(context, url, request);
        apiCall.setPlainText(true);
        // Caching is off for this call, because the answer depends on the poll's lasttime and
        // changes from one poll to the next.
        apiCall.setCacheEnabled(false);
        apiCall.setBody(request.getString(bodyKey));
        Bundle bundle = new Bundle();
        bundle.putString(notificationListKey, apiCall.execute().body);
        return bundle;
    }
}
