/*
 * Asks the server which installed packages are games. The request's package-name string is posted
 * as a plain-text body to a page URL that carries the client's query parameters, and the JSON
 * reply is unpacked into a Bundle. If the reply is not a JSON object, the parse fails and an empty
 * Bundle is returned, so callers must treat missing keys as "no answer".
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

/**
 * Sends the installed packages' names (a JSON array, plain text) and returns which of them are
 * games, with how long that answer stays valid.
 */
public class AppGameCheck implements Operation {

    /**
     * Request key of the body string; it is sent as given, without being parsed here.
     */
    public static String pkgNamesRequestKey = "pkgNames";
    /** Bundle key: long, milliseconds the answer stays valid (0 = none given). */
    public static String effectiveTimeKey = "effectiveTime";
    /** Bundle key: String, JSON array of the package names that are games. */
    public static String pkgNamesKey = "gamePkgNames";

    @Override
    public Bundle execute(Context context, Request request) {
        String url = RequestHelper.buildUrlWithQuery(context, "/tclient/appgamecheck.html");
        ApiCall apiCall = new ApiCall(context, url, request);
        apiCall.setPlainText(true);
        apiCall.setBody(request.getString(pkgNamesRequestKey));
        Bundle bundle = new Bundle();
        try {
            JSONObject reply = new JSONObject(apiCall.execute().body);
            // A reply without "effectiveTime" stores 0.
            bundle.putLong(effectiveTimeKey, reply.optLong("effectiveTime", 0L));
            JSONArray games = reply.optJSONArray("pkgNames");
            // A reply without a "pkgNames" array yields "[]", so once the reply parses, callers
            // always get a parseable array string.
            bundle.putString(pkgNamesKey, games == null ? "[]" : games.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
