/*
 * Fetches the client parameters changed since a given time. It takes the common envelope with the
 * client info, puts {lastTime} in data and the request's imei into the client object, and posts it
 * encrypted and compressed to the API URL. Only a successful reply whose result is a JSON object
 * is passed on; anything else raises DataException.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.lib.datadroid.b.DataException;
import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.net.http.ApiCall;
import cn.ixlenia.net.protocol.ApiResponse;
import cn.ixlenia.net.protocol.CommonParams;

/**
 * Fetches the server-tunable client params changed since lastTime; the reply's data
 * ({list, time}) is returned under "responseData".
 */
public class ClientParamRequest implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException {
        String url = RequestHelper.buildUrl("/api/client.param.list");
        ApiCall apiCall = new ApiCall(context, url, request);
        apiCall.setEncrypted(true);
        apiCall.setCompressed(true);
        CommonParams cp = RequestHelper.getCommonParams(context);
        try {
            JSONObject data = new JSONObject();
            data.put("lastTime", request.getLong("lastTime"));
            cp.setData(data);
            // The imei goes into the shared client object, next to the fields getCommonParams
            // filled in.
            cp.putClientInfo("imei", request.getString("imei"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiCall.setBody(cp.toString());
        ApiResponse r = new ApiResponse(apiCall.execute().body);
        // A failed reply, or one whose result is an array or another value, ends the operation
        // with DataException rather than an empty Bundle.
        if (!r.isSuccess() || !(r.getResult() instanceof JSONObject)) {
            throw new DataException();
        }
        Bundle bundle = new Bundle();
        // The result object is serialized back to a string, because that is what the Bundle
        // carries.
        bundle.putString("responseData", r.getResult().toString());
        return bundle;
    }
}
