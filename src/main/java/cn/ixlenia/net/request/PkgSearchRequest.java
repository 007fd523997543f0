/*
 * Searches games by package name on a paged endpoint and returns the data and page parts of a
 * successful reply as JSON text. execute puts pkgName in the data part and passes page and size
 * through setPage. buildPkgSearchBundle fills data and page only when ApiResponse reports success.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONObject;

public class PkgSearchRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/game.search.listByPkgName");
		ApiCall apiCall = new ApiCall(context, url, request);
		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		CommonParams common = RequestHelper.getCommonParams(context);
		
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("pkgName", request.getString("pkgName"));
			common.setData(jsObj);
			common.setPage(request.getInt("page"), request.getInt("size"), "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		ConnectionResult response = apiCall.execute();
		return buildPkgSearchBundle(response.body);
	}
	
	private Bundle buildPkgSearchBundle(String responseString){
		Bundle bundle = new Bundle();
		ApiResponse response = new ApiResponse(responseString);
		if (response.isSuccess()) {
			bundle.putString("data", ((JSONObject) response.getData()).toString());
			bundle.putString("page", response.getPage().toString());
		}
		// On a failed reply the bundle comes back empty rather than throwing, so callers must
		// check for the data key.
		return bundle;
	}

}
