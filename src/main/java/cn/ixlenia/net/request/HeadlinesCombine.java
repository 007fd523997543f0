/*
 * Requests two headline sections, pictures and words, in one call to the /combine endpoint and
 * returns each successful section's result and paging as JSON strings. execute builds two
 * op.ad.adm.getTextPicList items with different types and aliases and sends them as the data
 * array. parseHeadlines unwraps each alias from the outer result as its own response. It throws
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

public class HeadlinesCombine implements Operation {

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
        	JSONObject headlinesPics = new JSONObject();
        	// The alias headlinesPics is the key parseHeadlines reads from the combined result, so
        	// both must change together.
        	headlinesPics.put("type", 101);
        	// type:101
        	ja.put(RequestHelper.buildCombineItem("headlinesPics", "op.ad.adm.getTextPicList", headlinesPics, RequestHelper.buildPageParams(1, 1, "")));
        	
        	// op.ad.adm.getTextPicList
        	JSONObject headlinesWords = new JSONObject();
        	// Only the type, alias and page parameters differ from the pictures item.
        	headlinesWords.put("type", 102);
        	// type:102
        	ja.put(RequestHelper.buildCombineItem("headlinesWords", "op.ad.adm.getTextPicList", headlinesWords, RequestHelper.buildPageParams(1, 3, "")));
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
        return parseHeadlines(httpResponse.body);
    }

    private Bundle parseHeadlines(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // flag is set by any successful section. If pictures succeed and words fail, the
            // Bundle holds only headlinesPics keys and no exception is raised.
            boolean flag = false;
            try {
            	
            	JSONObject jsitems = null;
            	if(o.has("headlinesPics")) jsitems = (JSONObject) o.getJSONObject("headlinesPics");
            	if(jsitems != null){
            		// Each section is shaped like a full response, so its string form is parsed
            		// again to reuse the success and result checks.
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("headlinesPicsData", rr.getResult().toString());
            			// The page key here ends in DataPage, unlike the Page suffix used by the
            			// other combine requests, and callers must use this exact spelling.
            			if(rr.getPage()!=null) data.putString("headlinesPicsDataPage", rr.getPage().toString());
            			Logger.log("headlinesPicsData");
            		}
            	}
            	// Reset so a missing words section is not mistaken for the pictures object left
            	// from the step above.
            	jsitems = null;
            	if(o.has("headlinesWords")) jsitems = (JSONObject) o.getJSONObject("headlinesWords");
            	if(jsitems != null){
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("headlinesWordsData", rr.getResult().toString());
            			// Same DataPage spelling as for pictures; paging is optional.
            			if(rr.getPage()!=null) data.putString("headlinesWordsDataPage", rr.getPage().toString());
            			Logger.log("headlinesWordsData");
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
