/*
 * Asks the net game info list endpoint about a set of games and returns the data part of a
 * successful reply as a JSON string under data. The data part carries gameList parsed from array
 * text, hasIMEI as an int and lastTime as a long. imei, model, network and systemversion sit
 * beside the common parameters. A failed reply raises DataException.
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

public class NetGameInfoListRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/game.msg.getNetGameInfoList");
		ApiCall apiCall = new ApiCall(context, url, request);

		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		CommonParams common = RequestHelper.getCommonParams(context);

		JSONObject obj = new JSONObject();
		try {
			// The parse comes first, so bad gameList text leaves both the data part and the device
			// fields out of the body.
			obj.put("gameList", new JSONArray(request.getString("gameList")));
			obj.put("hasIMEI", request.getInt("hasIMEI"));
			// lastTime is read with getLong, so the caller must store it in the Request as a long.
			obj.put("lastTime", request.getLong("lastTime"));
			common.setData(obj);
			common.put("imei", request.getString("imei"));
			common.put("model", request.getString("model"));
			common.put("network", request.getString("network"));
			common.put("systemversion", request.getInt("systemversion"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		cn.ixlenia.lib.datadroid.d.ConnectionResult response = apiCall.execute();
		return buildNetGameInfoBundle(response.body);
	}
	
	private Bundle buildNetGameInfoBundle(String responseString) throws DataException{
		Bundle data = new Bundle();
		
		ApiResponse resp = new ApiResponse(responseString);
		if (!resp.isSuccess()) {
			throw new DataException();
		}
		
		data.putString("data", ((JSONObject) resp.getData()).toString());
		return data;
	}

}
