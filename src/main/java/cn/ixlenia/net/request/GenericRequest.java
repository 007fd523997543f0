/*
 * Sends an API call whose url, optional page and optional data arrive as strings in the Request,
 * and returns the raw response body under responseKey without checking success. execute parses
 * page into a JSON object and picks array or object for data by its first character. It then adds
 * the device IMEI to the client info and posts the body.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericRequest implements Operation {
	
    /**
     * Public, static and not final, so callers read results with it, and reassigning it changes
     * the key for every later result.
     */
    public static String responseKey = "response";
    
    private Bundle parseResult(String result) {
        Bundle data = new Bundle();
        data.putString(responseKey, result);
        Logger.log("parseResult");
        return data;
    }


	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = request.getString("url");
		Logger.log(url);
		// A missing url returns null rather than throwing, so callers get no Bundle at all.
		if(url == null) return null;
		String data = request.getString("data");
		String page = request.getString("page");

        CommonParams cp = RequestHelper.getCommonParams(context);
        try {
			if(page != null) cp.setPage(new JSONObject(page));
			// the payload may be either a JSON array or a JSON object, or absent
			if(data != null && data.startsWith("[")){
				cp.setDataArray(new JSONArray(data));
			}else if(data != null && data.startsWith("{")){
				// Data that starts with any other character, such as " {" with a leading space,
				// sets neither and is left out without error.
				cp.setData(new JSONObject(data));
			}
			cp.putClientInfo("imei", BusinessUtil.getDeviceIMEI(context));
		} catch (JSONException e) {
			e.printStackTrace();
			// a page or data that fails to parse fails the request; no call goes out without them
			throw new DataException();
		}
        Logger.log(cp.toString());
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult httpResponse = c.execute();
        Logger.log(httpResponse.body);
        // The body is passed through as is, so callers must check success themselves.
        return parseResult(httpResponse.body);

	}
}
