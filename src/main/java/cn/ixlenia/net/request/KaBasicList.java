/*
 * Fetches data for a list of scene ids and returns the whole result object as one JSON string
 * under responseData. When the response is not a success it returns an empty Bundle instead of
 * throwing.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONObject;

public class KaBasicList implements Operation {

	@Override
	public Bundle execute(Context context, Request request) {
		String url = RequestHelper.buildUrl("/api/op.ka.basic.listByKaIds");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        CommonParams cp = RequestHelper.getCommonParams(context);
        JSONObject jo = new JSONObject();
        try {
            // Any exception while filling the data is only printed; the call still goes out.
            jo.put("sceneIds", request.getString("sceneIds"));
            cp.setData(jo);
        } catch (Exception e){
        	e.printStackTrace();
        }
        c.setBody(cp.toString());
        return parseKaList(c.execute().body);
	}
	
	

	private Bundle parseKaList(String result) { 
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // The result is cast to a JSONObject and stored whole, leaving its fields for the
            // caller to read.
            data.putString("responseData", o.toString());
        }
        return data;
    }

}
