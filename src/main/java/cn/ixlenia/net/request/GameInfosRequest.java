/*
 * Sends a gameIds string as the request body to the game infos page and returns the reply text
 * under gameInfos. The ids go out as the caller gave them, with no parsing, and both the ids and
 * the reply are logged.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.http.ApiCall;

public class GameInfosRequest implements Operation {

    @Override
    public Bundle execute(Context context, Request request) {
        /* build url. */
        String url = RequestHelper.buildUrlWithQuery(context, "/getgameinfos.html");
        Logger.log(request.getString("gameIds"));

        /* send request. */
        ApiCall apiCall = new ApiCall(context, url, request);
        // Only the body is set here; method and format stay at ApiCall's defaults.
        apiCall.setBody(request.getString("gameIds"));

        ConnectionResult response = apiCall.execute();
        Logger.log(response.body);

        /* build bundle data from response. */
        return buildGameInfosBundle(response.body);
    }


    private Bundle buildGameInfosBundle(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("gameInfos", source);
        return bundle;
    }

}
