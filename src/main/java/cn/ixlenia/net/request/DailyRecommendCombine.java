/*
 * Requests two recommendation sections in one call to the /combine endpoint and returns each
 * successful section's result and paging as JSON strings. execute builds one combine item per
 * section, each with an alias, the op.ad.adm.getGameList method, a type and page parameters, and
 * sends them as the data array. parseDailyRecommend reads the outer response and unwraps each
 * aliased section as its own ApiResponse. It succeeds when at least one section succeeded.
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

public class DailyRecommendCombine implements Operation {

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
        	JSONObject dailyRecommendIcons = new JSONObject();
        	dailyRecommendIcons.put("type", 100);
        	dailyRecommendIcons.put("hasAdm", true);
        	// The alias passed first is the key parseDailyRecommend later reads from the combined
        	// result, so the two strings must match.
        	ja.put(RequestHelper.buildCombineItem("dailyRecommendIcons", "op.ad.adm.getGameList", dailyRecommendIcons, RequestHelper.buildPageParams(1, 1, "")));
        	
        	JSONObject dailyRecommendWords = new JSONObject();
        	dailyRecommendWords.put("type", 400);
        	dailyRecommendWords.put("hasAdm", true);
        	// Only the type, 400 instead of 100, and the page parameters differ from the icons
        	// item.
        	ja.put(RequestHelper.buildCombineItem("dailyRecommendWords", "op.ad.adm.getGameList", dailyRecommendWords, RequestHelper.buildPageParams(1, 3, "")));
            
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
        return parseDailyRecommend(httpResponse.body);
    }

    private Bundle parseDailyRecommend(String result) throws DataException {
    	Logger.log(result);
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // flag is set by any section that reports success, so one failed section does not fail
            // the whole parse. For example, icons succeeding and words failing yields a Bundle
            // with only the dailyRecommendIcons keys.
            boolean flag = false;
            try {
            	
            	JSONObject jsitems = null;
            	if(o.has("dailyRecommendIcons")) jsitems = (JSONObject) o.getJSONObject("dailyRecommendIcons");
            	if(jsitems != null){
            		// Each section is shaped like a full response, so its string form is parsed
            		// again to reuse the same success and result checks.
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("dailyRecommendIconsData", rr.getResult().toString());
            			// The page section is optional; without it only the Data key is set.
            			if(rr.getPage()!=null) data.putString("dailyRecommendIconsPage", rr.getPage().toString());
            			Logger.log("dailyRecommendIcons");
            		}
            	}
            	// Reset so a missing words section is not mistaken for the icons object left from
            	// the step above.
            	jsitems = null;
            	if(o.has("dailyRecommendWords")) jsitems = (JSONObject) o.getJSONObject("dailyRecommendWords");
            	if(jsitems != null){
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("dailyRecommendWordsData", rr.getResult().toString());
            			if(rr.getPage()!=null) data.putString("dailyRecommendWordsPage", rr.getPage().toString());
            			Logger.log("dailyRecommendWords");
            		}
            	}
            	
            	// fail when no section of the combined response succeeded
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
