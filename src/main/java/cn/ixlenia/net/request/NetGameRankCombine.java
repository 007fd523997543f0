/*
 * Requests one network-game rank section through the /combine endpoint and returns its result and
 * paging as JSON strings. execute wraps a single op.ad.adm.getGameList item, with type 104, hasAdm
 * and the alias netGameRankIcons, in the data array. parseNetGameRank unwraps that alias from the
 * outer result as its own response. It throws DataException unless both the outer response and the
 * section succeed.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetGameRankCombine implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException {
        String url = RequestHelper.buildUrl("/combine");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        CommonParams cp = RequestHelper.getCommonParams(context);
        JSONArray ja = new JSONArray();
        try {
        	// op.ad.adm.getGameList
            JSONObject netGameRankIcons = new JSONObject();
            netGameRankIcons.put("type",104);
            netGameRankIcons.put("hasAdm",true);
            // The alias netGameRankIcons must match the key parseNetGameRank looks up in the
            // combined result.
            ja.put(RequestHelper.buildCombineItem("netGameRankIcons", "op.ad.adm.getGameList", netGameRankIcons, RequestHelper.buildPageParams(1, 6, "")));

            // If building the item throws, the array is never set and the exception is only
            // printed, so the body carries only the common parameters.
            cp.setDataArray(ja);
        } catch (Exception e){
        	e.printStackTrace();
        }
        Logger.log(cp.toString());
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult httpResponse = c.execute();
        Logger.log(httpResponse.body);
        return parseNetGameRank(httpResponse.body);
    }

    private Bundle parseNetGameRank(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // With one section, flag is true only when netGameRankIcons is present and successful;
            // otherwise DataException is thrown.
            boolean flag = false;
            try {
            	
            	JSONObject jsitems = null;
            	if(o.has("netGameRankIcons")) jsitems = (JSONObject) o.getJSONObject("netGameRankIcons");
            	if(jsitems != null){
            		// The section is shaped like a full response, so its string form is parsed
            		// again to reuse the success and result checks.
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("netGameRankIconsData", rr.getResult().toString());
            			// Paging is optional; without it only netGameRankIconsData is set.
            			if(rr.getPage()!=null) data.putString("netGameRankIconsPage", rr.getPage().toString());
            			Logger.log("netGameRankIcons");
            		}
            	}
            	
            	if(!flag) throw new DataException();
               
            } catch (JSONException e) {
            	e.printStackTrace();
            	// a section that is not a JSON object ends the parse; the same check applies
            	if(!flag) throw new DataException();
            }
        }else{
        	throw new DataException();
        }
        return data;
    }
}
