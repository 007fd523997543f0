/*
 * Fetches one page of a column's game list and returns the response's page and list sections as
 * JSON strings in a Bundle. execute fills the request data from the Request's column, review and
 * ordering values, sets paging, and sends the body through ApiCall. parseGameList then throws
 * DataException when the response is not a success.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumnGameList implements Operation {
	
    private Bundle parseGameList(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            try {
                if (o.has("page")) data.putString("page", o.getJSONObject("page").toString());
                // A successful response that lacks page or list just leaves that key out. If list
                // is present but not an array, the JSONException is swallowed and the Bundle keeps
                // whatever was put before it, such as page.
                if (o.has("list")) data.putString("list", o.getJSONArray("list").toString());
            } catch (JSONException e) {}
        }else{
        	throw new DataException();
        }
        return data;
    }

	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/op.collection.column.getGameList");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        CommonParams cp = RequestHelper.getCommonParams(context);
        JSONObject jo = new JSONObject();
        try {
            // Any exception while filling the data, including from the Request getters, is only
            // printed, and the call still goes out with the common parameters.
            jo.put("columnId", request.getInt("columnId"));
            jo.put("extReview", request.getInt("extReview"));
            jo.put("orderBy", request.getString("orderBy"));
            cp.setData(jo);
            cp.setPaging(request.getInt("page"), request.getInt("size"), "");
        } catch (Exception e){
        	e.printStackTrace();
        }
        c.setBody(cp.toString());
        return parseGameList(c.execute().body);
	}
}
