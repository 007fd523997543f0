/*
 * Sends a tv form field, read from the Request under the same name, to the template upgrade page
 * and returns the reply text under htmlTemplateInfos.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

import java.util.HashMap;

public class UpgradeTemplatesRequest implements Operation {
    public static String tvKey = "tv";
    public static String htmlTemplateInfosKey = "htmlTemplateInfos";

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/upgrade_templates.html");
        ApiCall apiCall = new ApiCall(context, url, request);

        HashMap<String, String> nameValuePairs = new HashMap<String, String>();

        nameValuePairs.put(tvKey, request.getString(tvKey));

        apiCall.setParams(nameValuePairs);

        // Only the body of the connection result is kept. No parsing or success check happens
        // here, so reading the reply is left to the caller.
        String responseString = apiCall.execute().body;

        return buildTemplateBundle(responseString);
    }

    private Bundle buildTemplateBundle(String responseString) {
        Bundle bundle = new Bundle();
        bundle.putString(htmlTemplateInfosKey, responseString);
        return bundle;
    }
}
