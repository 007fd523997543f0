package cn.ixlenia.net.protocol;

import org.json.JSONObject;

/**
 * An API reply: {state:{code, msg}, data:..., page:{...}}. It succeeds when state.code is 200;
 * a body that is missing or not JSON is a failure.
 */
public class ApiResponse {

    public static final int CODE_OK = 200;

    private JSONObject json;

    public ApiResponse(String body) {
        try {
            json = body == null ? null : new JSONObject(body);
        } catch (Exception e) {
            json = null;
        }
    }

    public boolean isSuccess() {
        if (json == null) {
            return false;
        }
        JSONObject state = json.optJSONObject("state");
        return state != null && state.optInt("code", -1) == CODE_OK;
    }

    /** The data part: a JSONObject or JSONArray, or null. */
    public Object getResult() {
        return json == null ? null : json.opt("data");
    }

    public Object getData() {
        return getResult();
    }

    /** The page part, or null. */
    public Object getPage() {
        return json == null ? null : json.optJSONObject("page");
    }
}
