/*
 * Forwards a request from a hybrid page to the SDK server. It reads url, service and data from the
 * given object, adds the current session id to the data, and posts it with the app id through
 * ApiClient.
 */
package cn.ixlenia.biz.account.a.controller;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.a.sdk.AppState;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * SDK的Hybrid核心服务接口，依据用户传回的http请求地址，请求SDK服务端数据
 *
 *
 */
public class CommonController {
    /**
     * 使用SDK服务端接口请求数据
     * @param paramObj  包括url，service，data三部分数据
     * @return 返回API接口处理后的结果
     */

    public static ApiResult callSdkServer(JSONObject paramObj) {

        ApiResult apiResult = null;
        String url = null;
        String service = null;
        JSONObject dataObj = null;
        try {
            // If the key is absent, url stays null. paramObj itself must not be null, because only
            // JSONException is caught here.
            url = paramObj.optString("url", null);
            service = paramObj.optString("service");
            dataObj = paramObj.optJSONObject("data");

            if(dataObj == null){
                dataObj = new JSONObject();
                Logger.warn("CommonCtrl", "callSdkServer", "paramObj 没有data传递");
            }

            // The data object is the one held inside paramObj, so the caller's own object gains
            // the sid key, and any sid it already carried is overwritten.
            dataObj.put("sid", AccountState.sid);
            apiResult = ApiClient.post(url, service, dataObj.toString(), AppState.appId);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("CommonCtrl", "callSdkServer", e.getMessage());
            apiResult = ApiResult.error("");
        }

        return apiResult;
    }

}
