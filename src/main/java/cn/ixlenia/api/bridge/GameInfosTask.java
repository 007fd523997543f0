/*
 * Bridge task for getGameInfos: it runs on a worker, sends the page's gameIds to the content
 * server through GameInfosRequest, and answers the calling tab.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.GameInfosRequest;

import org.json.JSONObject;

/**
 * The content server's info of the games {@code gameIds} (a JSON array of ids), keyed by game id:
 * the reply the app's own game-info request reads.
 */
final class GameInfosTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    GameInfosTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        String callbackId = JsonUtil.optString(params, "callbackId");
        try {
            String reply = new GameInfosRequest().execute(webView.getContext(),
                    ApiUrls.createGameInfoRequest(String.valueOf(JsonUtil.opt(params, "gameIds")))).getString("gameInfos");
            NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, true, "", new JSONObject(reply));
        } catch (Exception e) {
            // Any failure, including a missing field or bad JSON, answers the page with success
            // false and the exception text.
            NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, false, String.valueOf(e), null);
        }
    }
}
