/*
 * Parses the JSON text sent by a script into a target class name, a method name and an optional
 * argument object, all read through getters.
 */
package cn.ixlenia.api.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示 Java Script 调用的请求
 */
public class BridgeRequest {

    private String clz;
    private String method;
    private JSONObject args;

    public String getClz() {
        return clz;
    }

    public String getMethod() {
        return method;
    }

    public JSONObject getArgs() {
        return args;
    }

    public BridgeRequest(String jsonString) {
        try {
            // A parse error or a missing clz or method key is printed and swallowed, so the
            // getters may return null; args also stays null when its key is absent.
            JSONObject jsonObj = new JSONObject(jsonString);
            clz = jsonObj.get("clz").toString();
            method = jsonObj.get("method").toString();
            if (jsonObj.has("args")) {
                args = jsonObj.getJSONObject("args");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
