/*
 * Sends api_version and vc form fields to the upgrade page and returns the reply text under
 * newVersionInfos. Both values are read from the Request as strings under the same names they are
 * sent with.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

import java.util.HashMap;

public class UpgradeRequest implements Operation {

    public static String apiVersionKey = "api_version";
    public static String versionCodeKey = "vc";
    public static String newVersionInfosKey = "newVersionInfos";

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/upgrade.html");
        ApiCall apiCall = new ApiCall(context, url, request);

        HashMap<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put(apiVersionKey, request.getString(apiVersionKey));
        nameValuePairs.put(versionCodeKey, request.getString(versionCodeKey));
        apiCall.setParams(nameValuePairs);

        // The reply is handed on unparsed, so an empty or error body reaches the caller as it is.
        String responseString = apiCall.execute().body;
        return buildUpgradeBundle(responseString);
    }

    private Bundle buildUpgradeBundle(String responseString) {
        Bundle bundle = new Bundle();
        bundle.putString(newVersionInfosKey, responseString);
        return bundle;
    }
}
