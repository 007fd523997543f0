/*
 * Posts a list of ka ids to the ka message list endpoint and returns the data part of a successful
 * reply as a JSON string. The list entry of the Request must hold JSON array text. It is parsed
 * and placed in the data part, with imei and systemversion beside it. A reply that ApiResponse
 * reports as failed raises DataException instead of returning.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KaMsgListByIdsRequest implements Operation {
	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/op.ka.msg.listByKaIds");
		ApiCall apiCall = new ApiCall(context, url, request);

		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		CommonParams common = RequestHelper.getCommonParams(context);

		JSONObject obj = new JSONObject();
		try {
			// Bad list text skips the rest of this block, so imei and systemversion are left out
			// too.
			obj.put("list", new JSONArray(request.getString("list")));
			common.setData(obj);
			common.put("imei", request.getString("imei"));
			common.put("systemversion", request.getInt("systemversion"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		cn.ixlenia.lib.datadroid.d.ConnectionResult response = apiCall.execute();
		return buildKaMsgByIdsBundle(response.body);
	}
	
	private Bundle buildKaMsgByIdsBundle(String responseString) throws DataException{
		Bundle data = new Bundle();
		
		ApiResponse resp = new ApiResponse(responseString);
		if (!resp.isSuccess()) {
			throw new DataException();
		}
		
		data.putString("data", ((JSONObject) resp.getData()).toString());
		return data;
	}
}
