/*
 * Queries the tclient page with a search key and a params string and returns the reply text
 * unparsed under gameInfoObject. The same strings, key and params, name both the Request entries
 * read and the form fields sent.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;

import java.util.HashMap;

public class GameInfoRequest implements Operation {

	public static String paramsKey = "params";
	public static String searchKey = "key";
	public static String gameInfoObjectKey = "gameInfoObject";

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrlWithQuery(context, "/tclient.html");
		ApiCall apiCall = new ApiCall(context, url, request);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put(searchKey, request.getString(searchKey));
		params.put(paramsKey, request.getString(paramsKey));

		apiCall.setParams(params);
		// Only the reply body is kept; the rest of the connection result is dropped.
		String responseString = apiCall.execute().body;

		return buildGameInfoBundle(responseString);
	}

	private Bundle buildGameInfoBundle(String responseString) {
		Bundle bundle = new Bundle();
		bundle.putString(gameInfoObjectKey, responseString);
		return bundle;
	}

}
