/*
 * Fetches info for a set of game ids and returns the server's current time and the game list in a
 * Bundle. execute puts gameIds and lastTime from the Request into the data and sends the body
 * through ApiCall. parseGameInfo throws DataException when the response is not a success.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoByIds implements Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/op.ka.basic.getInfoByGids");
        CommonParams cp = RequestHelper.getCommonParams(context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("gameIds", request.getString("gameIds"));
            // lastTime is sent as a long. A JSONException while building the data is only logged,
            // and the call is still sent with the common parameters.
            jo.put("lastTime", request.getLong("lastTime"));
            Logger.log(request.getString("gameIds"));
            cp.setData(jo);
            Logger.log("qqqq1>>>");
        } catch (JSONException e) {
        	e.printStackTrace();
        	Logger.log("qqqq4>>>");
        }
        
        Logger.log("qqqq2>>>");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult result = c.execute();
        Logger.log("qqqq3>>>" + result.body);
        return parseGameInfo(result.body);
	}
	
	

	private Bundle parseGameInfo(String result) throws DataException { 
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            try {
                // Both keys are optional. A list that is present but not an array throws a
                // JSONException that is swallowed, leaving currTime set without list.
                if (o.has("currTime")) data.putLong("currTime", o.getLong("currTime"));
                if (o.has("list")) data.putString("list", o.getJSONArray("list").toString());
            } catch (JSONException e) {}
        }else{
        	throw new DataException();
        }
        return data;
    }
}
