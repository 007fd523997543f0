/*
 * Requests a hot-game picture section and a hot-game icon section in one call to the /combine
 * endpoint and returns each successful section's result and paging as JSON strings. execute builds
 * a getTextPicList item with type 103 and a getGameList item with type 101 and hasAdm, then sends
 * both as the data array. parseHotGame unwraps each alias as its own response. It throws
 * DataException unless the outer response and at least one section succeed.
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

public class HotGameCombine implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException {
        String url = RequestHelper.buildUrl("/combine");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        CommonParams cp = RequestHelper.getCommonParams(context);
        JSONArray ja = new JSONArray();
        try {
        	// op.ad.adm.getTextPicList
        	JSONObject hotGamePics = new JSONObject();
        	hotGamePics.put("type", 103);
        	// The alias hotGamePics is the key parseHotGame reads back, so both must match.
        	ja.put(RequestHelper.buildCombineItem("hotGamePics", "op.ad.adm.getTextPicList", hotGamePics, RequestHelper.buildPageParams(1, 1, "")));
        	
        	// op.ad.adm.getGameList
        	JSONObject hotGameIcons = new JSONObject();
        	hotGameIcons.put("type", 101);
        	hotGameIcons.put("hasAdm", true);
        	// This item uses a different method from the pictures item, so the two sections come
        	// from separate calls combined in one request.
        	ja.put(RequestHelper.buildCombineItem("hotGameIcons", "op.ad.adm.getGameList", hotGameIcons, RequestHelper.buildPageParams(1, 4, "")));
            // If building either item throws, the array is never set and the exception is only
            // printed, so the body carries only the common parameters.
            cp.setDataArray(ja);
        } catch (Exception e){
        	e.printStackTrace();
        }
        Logger.log(cp.toString());
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult httpResponse = c.execute();
        Logger.log(httpResponse.body);
        return parseHotGame(httpResponse.body);
    }

    private Bundle parseHotGame(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // flag is set by any successful section. For example, pictures failing and icons
            // succeeding gives a Bundle with only hotGameIcons keys.
            boolean flag = false;
            try {
            	
            	JSONObject jsitems = null;
            	if(o.has("hotGamePics")) jsitems = (JSONObject) o.getJSONObject("hotGamePics");
            	if(jsitems != null){
            		// Each section is shaped like a full response, so its string form is parsed
            		// again to reuse the same checks.
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("hotGamePicsData", rr.getResult().toString());
            			// The page section is optional; without it only the Data key is set.
            			if(rr.getPage()!=null) data.putString("hotGamePicsPage", rr.getPage().toString());
            			Logger.log("hotGamePicsData");
            		}
            	}
            	// Reset so a missing icons section is not mistaken for the pictures object.
            	jsitems = null;
            	if(o.has("hotGameIcons")) jsitems = (JSONObject) o.getJSONObject("hotGameIcons");
            	if(jsitems != null){
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("hotGameIconsData", rr.getResult().toString());
            			if(rr.getPage()!=null) data.putString("hotGameIconsPage", rr.getPage().toString());
            			Logger.log("hotGameIconsData");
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
