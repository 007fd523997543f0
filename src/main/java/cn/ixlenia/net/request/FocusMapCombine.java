/*
 * Requests a single focus-map image section through the /combine endpoint and returns its result
 * and paging as JSON strings. execute wraps one item, aliased focusMapImages and calling
 * op.ad.adm.getTextPicList with type 100, in the data array. parseFocusMap unwraps that alias from
 * the outer result as its own response. It throws DataException unless both the outer response and
 * the section succeed.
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

public class FocusMapCombine implements Operation {
   
	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/combine");
		Logger.log(url);
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        CommonParams cp = RequestHelper.getCommonParams(context);
        
        JSONArray ja = new JSONArray();
        try {
        	// op.ad.adm.getTextPicList
        	JSONObject focusMapImages = new JSONObject();
        	focusMapImages.put("type", 100);
        	// The alias focusMapImages must match the key parseFocusMap looks up in the combined
        	// result.
        	ja.put(RequestHelper.buildCombineItem("focusMapImages", "op.ad.adm.getTextPicList", focusMapImages, RequestHelper.buildPageParams(1, 4, "")));
        	
            // If building the item throws, the data array is never set and the exception is only
            // printed, so the request still goes out without it.
            cp.setDataArray(ja);
        } catch (Exception e){
        	e.printStackTrace();
        }
        Logger.log(cp.toString());
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult httpResponse = c.execute();
        Logger.log(httpResponse.body);
        return parseFocusMap(httpResponse.body);
	}
    

    private Bundle parseFocusMap(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            // With only one section, flag is true only when focusMapImages is present and
            // successful, so a missing or failed section always ends in DataException.
            boolean flag = false;
            try {
            	
            	JSONObject jsitems = null;
            	if(o.has("focusMapImages")) jsitems = (JSONObject) o.getJSONObject("focusMapImages");
            	if(jsitems != null){
            		// The section is shaped like a full response, so its string form is parsed
            		// again to reuse the success and result checks.
            		ApiResponse rr = new ApiResponse(jsitems.toString());
            		if (rr.isSuccess()) {
            			flag = true;
            			data.putString("focusMapImagesData", rr.getResult().toString());
            			// Paging is optional; without it the Bundle holds only focusMapImagesData.
            			if(rr.getPage()!=null) data.putString("focusMapImagesPage", rr.getPage().toString());
            			Logger.log("h");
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
