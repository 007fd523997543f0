/*
 * Sends a sceneIds string and imei to the activity cancel endpoint and hands the raw reply text
 * back under the key data. execute builds a signed JSON body from the shared common parameters,
 * with sceneIds inside their data part and imei at the top level, then runs the call and wraps the
 * reply.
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

public class ActivityCancelRequest implements Operation{

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/op.ka.activity.cancel");
		ApiCall apiCall = new ApiCall(context, url, request);
		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		JSONObject obj = new JSONObject();
		CommonParams common = RequestHelper.getCommonParams(context);

		try {
			// sceneIds is stored as the caller's string as it is, not parsed into a JSON array.
			obj.put("sceneIds", request.getString("sceneIds"));
			common.setData(obj);
			common.put("imei", request.getString("imei"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		ConnectionResult response = apiCall.execute();
		return buildCancelBundle(response.body);
	}
	
	private Bundle buildCancelBundle(String responseString){
		Bundle data = new Bundle();
		data.putString("data", responseString);
		return data;
	}

}
