/*
 * Runs a search against the tclient page with key and params form fields taken from Request
 * entries of the same names, and returns the reply text under searchResult. It sends the same
 * request as the game info query and differs only in the result key.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

import java.util.HashMap;

public class SearchRequest implements Operation {

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/tclient.html");
        ApiCall apiCall = new ApiCall(context, url, request);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("key", request.getString("key"));
        params.put("params", request.getString("params"));

        apiCall.setParams(params);
        String responseString = apiCall.execute().body;

        return buildSearchResultBundle(responseString);
    }

    private Bundle buildSearchResultBundle(String responseString) {
        Bundle bundle = new Bundle();
        bundle.putString("searchResult", responseString);

        return bundle;
    }
}
