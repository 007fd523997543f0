/*
 * Sends an apk value to the article strategy endpoint and returns the data part of a successful
 * reply as JSON text under data. The apk string goes into the data part of signed common
 * parameters, and the raw reply is logged. A reply that ApiResponse marks as failed raises
 * DataException.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategyRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/article.strategy");
		ApiCall apiCall = new ApiCall(context, url, request);

		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		JSONObject obj = new JSONObject();
		CommonParams common = RequestHelper.getCommonParams(context);

		try {
			obj.put("apk", request.getString("apk"));
			common.setData(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		cn.ixlenia.lib.datadroid.d.ConnectionResult response = apiCall.execute();
		
		// The reply is logged before the success check, so failed replies also show up in the log.
		Logger.log(response.body);
		return buildStrategyBundle(response.body);
	}
	
	private Bundle buildStrategyBundle(String responseString) throws DataException{
		Bundle data = new Bundle();
		
		ApiResponse resp = new ApiResponse(responseString);
		if (!resp.isSuccess()) {
			throw new DataException();
		}
		
		data.putString("data", ((JSONObject) resp.getData()).toString());
		return data;
	}

}
