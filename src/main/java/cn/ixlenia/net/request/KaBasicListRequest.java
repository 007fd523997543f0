/*
 * Sends sceneIds and imei to the ka basic list endpoint as a signed JSON body and reports only
 * whether the server accepted it. The reply is wrapped in ApiResponse and reduced to one boolean
 * under responseState; the data it carries is not passed on.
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

public class KaBasicListRequest implements Operation {
	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/op.ka.basic.listByKaIds");
		ApiCall apiCall = new ApiCall(context, url, request);
		apiCall.setSignEnabled(true);
		apiCall.setJsonBody(true);
		
		CommonParams common = RequestHelper.getCommonParams(context);
		JSONObject obj = new JSONObject();
		try {
			obj.put("sceneIds", request.getString("sceneIds"));
			common.setData(obj);
			common.put("imei", request.getString("imei"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		apiCall.setBody(common.toString());

		ConnectionResult response = apiCall.execute();
		return buildResponseStateBundle(response.body);
	}
	
	private Bundle buildResponseStateBundle(String responseString){
		Bundle bundle = new Bundle();
		ApiResponse response = new ApiResponse(responseString);
		bundle.putBoolean("responseState", response.isSuccess());
		return bundle;
	}

}
