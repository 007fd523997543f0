/*
 * Sends a report to the report page as form fields and returns the reply text under sumbitReport.
 * The nine fields, from gameid to email, are copied from Request entries with the same names into
 * a map that becomes the call's parameters.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

import java.util.HashMap;

public class ReportRequest implements Operation {
    /**
     * Each key names both the Request entry execute reads and the form field it is sent as, so a
     * caller fills the Request using these constants.
     */
    public static String gameIdKey = "gameid";
    public static String gameNameKey = "gamename";
    public static String gameVersionKey = "gameversion";
    public static String contentKey = "content";
    public static String modelKey = "model";
    public static String reportTypeKey = "reporttype";
    public static String uidKey = "uid";
    public static String telKey = "tel";
    public static String emailKey = "email";
    /**
     * The result key is spelled sumbitReport, and readers of the bundle must use this constant to
     * find the reply.
     */
    public static String submitReportKey = "sumbitReport";

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/tpl/android/tclient/evolution/other/report.html");
        ApiCall apiCall = new ApiCall(context, url, request);
        HashMap<String, String> nameValuePair = new HashMap<String, String>();

        nameValuePair.put(gameIdKey, request.getString(gameIdKey));
        nameValuePair.put(gameNameKey, request.getString(gameNameKey));
        nameValuePair.put(gameVersionKey, request.getString(gameVersionKey));
        nameValuePair.put(contentKey, request.getString(contentKey));
        nameValuePair.put(modelKey, request.getString(modelKey));
        nameValuePair.put(reportTypeKey, request.getString(reportTypeKey));
        nameValuePair.put(uidKey, request.getString(uidKey));
        nameValuePair.put(telKey, request.getString(telKey));
        nameValuePair.put(emailKey, request.getString(emailKey));

        apiCall.setParams(nameValuePair);
        ConnectionResult response = apiCall.execute();

        // The reply is not parsed and no success check is made here; the caller gets the raw text.
        return buildReportBundle(response.body);
    }

    private Bundle buildReportBundle(String responseString) {
        Bundle bundle = new Bundle();
        bundle.putString(submitReportKey, responseString);
        return bundle;
    }
}
