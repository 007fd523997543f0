/*
 * Sends a game list as the plain text body to the game id lookup endpoint and returns the JSON
 * reply tagged with the caller's update type. execute takes the body from gameList and the type
 * from updateType in the Request. buildGameIdInfosBundle adds that type into the reply object and
 * also stores it as an int beside the reply string.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class GameIdForPkgRequest implements Operation {
    public static int TYPE_NONE = 0;
    public static int TYPE_FULL = 1;
    public static int TYPE_PARTIAL = 2;

    public static String gameListKey = "gameList";
    public static String updateTypeKey = "updateType";
    public static String maxEffectiveTimeKey = "max_effective_time";
    public static String minEffectiveTimeKey = "min_effective_time";
    public static String gameIdInfosKey = "gameIdInfos";
    public static String updateTypeFieldKey = "updateType";

    @Override
    public Bundle execute(Context context, Request request) throws cn.ixlenia.lib.datadroid.b.DataException {
        String url = RequestHelper.buildUrlWithQuery(context, "/tclient/getgameidforpkg.html");
        ApiCall apiCall = new ApiCall(context, url, request);

        apiCall.setPlainText(true);
        apiCall.setBody(request.getString(gameListKey));
        ConnectionResult response = apiCall.execute();
        Logger.log(response.body);
        return buildGameIdInfosBundle(response.body, request.getInt(updateTypeKey));
    }

    private Bundle buildGameIdInfosBundle(String responseString, int updateType) throws cn.ixlenia.lib.datadroid.b.DataException {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObj = new JSONObject(responseString);
            // The update type is written into the reply object as well, replacing any updateType
            // field the server sent. For a reply {"games":[]} and type 2, the stored string holds
            // games plus updateType 2. Here updateTypeKey and updateTypeFieldKey are both the
            // string updateType.
            jsonObj.put(updateTypeFieldKey, updateType);
            bundle.putString(gameIdInfosKey, jsonObj.toString());
            bundle.putInt(updateTypeFieldKey, updateType);
        } catch (JSONException e) {
            e.printStackTrace();
            // a reply that is not JSON goes to the failure callback, not out as an empty result
            throw new cn.ixlenia.lib.datadroid.b.DataException();
        }

        return bundle;
    }
}
