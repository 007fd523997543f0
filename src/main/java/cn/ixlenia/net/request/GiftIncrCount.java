/*
 * Asks the API for a count since a given time and returns that count with the server's current
 * time. It also saves the current time in the app preferences. execute sends lastTime from the
 * Request, and parseIncrCount throws DataException when the response is not a success.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.http.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftIncrCount implements Operation {

	@Override
	public Bundle execute(Context context, Request request) throws DataException {
		String url = RequestHelper.buildUrl("/api/op.ka.basic.getIncrCount");
        ApiCall c = new ApiCall(context, url, request);
        c.setEncrypted(true);
        c.setCompressed(true);

        JSONObject jo = new JSONObject();
        CommonParams cp = RequestHelper.getCommonParams(context);
        try {
            // lastTime is sent as a string, the same form in which parseIncrCount stores currTime.
            jo.put("lastTime", request.getString("lastTime"));
            cp.setData(jo);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        Logger.log(cp.toString());
        c.setBody(cp.toString());
        cn.ixlenia.lib.datadroid.d.ConnectionResult result = c.execute();
        Logger.log(result.body);
        return parseIncrCount(result.body);
	}
    
    private Bundle parseIncrCount(String result) throws DataException {
        Bundle data = new Bundle();
        ApiResponse r = new ApiResponse(result);
        if (r.isSuccess()) {
            JSONObject o = (JSONObject) r.getResult();
            try {
                // Both keys are required; a missing one throws JSONException, which is only
                // printed. For example, incrCount present and currTime missing gives a Bundle with
                // only incrCount and no preference write.
                data.putInt("incrCount", o.getInt("incrCount"));
                data.putLong("currTime", o.getLong("currTime"));
                
                SharedPreferences sp = NineGameClientApplication.getInstance().getAppPreferences();
                SharedPreferences.Editor editor = sp.edit();
            	// currTime is read back from the Bundle and saved as a decimal string. commit
            	// writes synchronously, so this blocks until the preference is stored.
            	editor.putString("get_gift_incr_count_last_time", String.valueOf(data.getLong("currTime")));
            	editor.commit();
                
            } catch (JSONException e) {
            	e.printStackTrace();
            }
        }else{
        	throw new DataException();
        }
        return data;
    }
}
