/*
 * Converts one game info object, or an array of them, with NineGameClientJSBridge.convertGameInfo
 * and always reports success to the page along with the converted value.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.lib.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameInfoConvertTask implements Runnable {

    final WebView webView;
    final JSONObject params;

    GameInfoConvertTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        String callbackId = JsonUtil.optString(params, "callbackId");
        Object gameInfo = JsonUtil.opt(params, "gameInfo");
        Object result = null;
        // If gameInfo is missing, or is neither an object nor an array, the page still gets
        // success, with a null result.
        if (gameInfo != null) {
            if (gameInfo instanceof JSONObject) {
                result = NineGameClientJSBridge.convertGameInfo((JSONObject) gameInfo);
            } else if (gameInfo instanceof JSONArray) {
                JSONArray src = (JSONArray) gameInfo;
                JSONArray dst = new JSONArray();
                result = dst;
                int count = src.length();
                for (int i = 0; i < count; i++) {
                    // Keeps the array order; each index is converted from whatever optJSONObject
                    // returns for it.
                    dst.put(NineGameClientJSBridge.convertGameInfo(JsonUtil.optJSONObject(src, i)));
                }
            }
        }
        NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, true, "", result);
    }
}
