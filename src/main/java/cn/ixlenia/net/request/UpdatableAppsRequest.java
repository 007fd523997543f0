/*
 * Sends the caller's gameUpdateInfos text as a plain text body to the updatable apps page and
 * returns the reply text. The one key, gameUpdateInfos, names the input in the Request and the
 * reply in the result bundle, so which is meant depends on the object read.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

public class UpdatableAppsRequest implements Operation {

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/tclient/getupdatableapps.html");
        ApiCall apiCall = new ApiCall(context, url, request);

        apiCall.setPlainText(true);
        apiCall.setBody(request.getString("gameUpdateInfos"));
        ConnectionResult response = apiCall.execute();

        return buildUpdatableAppsBundle(response.body);
    }

    private Bundle buildUpdatableAppsBundle(String responseString) {
        Bundle bundle = new Bundle();
        bundle.putString("gameUpdateInfos", responseString);
        return bundle;
    }
}
