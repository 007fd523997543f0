/*
 * Sends a single sceneId to the activity dredge endpoint as a signed JSON body and returns the
 * reply text under the key data. The body is the shared common parameters with the scene id in
 * their data part; unlike the cancel and get calls, no imei is added.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.d.ConnectionResult;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDredgeRequest implements Operation {

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/op.ka.activity.dredge");
		ApiCall apiCall = new ApiCall(context, url, request);
		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		JSONObject obj = new JSONObject();
		CommonParams common = RequestHelper.getCommonParams(context);

		try {
			obj.put("sceneId", request.getString("sceneId"));
			common.setData(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If setting the data fails, the exception is only printed and the common parameters go
		// out without it.
		apiCall.setBody(common.toString());

		ConnectionResult response = apiCall.execute();
		return buildDredgeBundle(response.body);
	}
	
	private Bundle buildDredgeBundle(String responseString){
		Bundle bundle = new Bundle();
		bundle.putString("data", responseString);
		return bundle;
	}

}
