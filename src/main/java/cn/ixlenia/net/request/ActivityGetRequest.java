/*
 * Sends one sceneId to the activity get endpoint and returns the raw reply text under the key
 * data. The signed JSON body carries the scene id in its data part and imei beside the common
 * parameters. Both the outgoing body and the reply are written to the log.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;
import cn.ixlenia.module.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGetRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/op.ka.activity.get");
		ApiCall apiCall = new ApiCall(context, url, request);

		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		JSONObject obj = new JSONObject();
		CommonParams common = RequestHelper.getCommonParams(context);

		try {
			obj.put("sceneId", request.getString("sceneId"));
			common.setData(obj);
			// imei is put after setData, so a failure in the data step also leaves imei out of the
			// body.
			common.put("imei", request.getString("imei"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());
		Logger.log(common.toString());

		ConnectionResult response = apiCall.execute();
		Logger.log(response.body);
		return buildActivityBundle(response.body);
	}
	
	private Bundle buildActivityBundle(String responseString){
		Bundle data = new Bundle();
		data.putString("data", responseString);
		return data;
	}

}
