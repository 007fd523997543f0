/*
 * Unfollows the game named in the request's gameInfo.key through PushNoticeManager and answers the
 * page with the resulting follow state. It then broadcasts that state as a FOLLOW_STATE_CHANGE
 * notification. Both the answer and the broadcast are sent even when the request is null or cannot
 * be parsed.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.module.event.EventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除游戏
 *
 */
final class UnbookGameTask implements Runnable {

    final WebView webView;
    final JSONObject request;

    UnbookGameTask(JSONObject request, WebView webView) {
        this.request = request;
        this.webView = webView;
    }

    @Override
    public void run() {
        String callbackId = "";
        // -1 means no game id was parsed, and it skips the unfollow call.
        int gameId = -1;
        String packageName = "";

        boolean success = false;
        if (request != null) {
            try {
                if (request.has("callbackId")) {
                    callbackId = request.getString("callbackId");
                }
                JSONObject gameInfo = request.getJSONObject("gameInfo");
                JSONObject key = gameInfo.getJSONObject("key");
                gameId = key.getInt("gameId");
                // If pkgName is missing after gameId was read, gameId is kept and the unfollow
                // still runs with an empty package name.
                packageName = key.getString("pkgName");
            } catch (JSONException ignored) {
            }

            if (gameId != -1) {
                success = PushNoticeManager.getInstance().unfollowGame(webView.getContext(), gameId, packageName, true);
                StatHelper.report(request, "btn_unbookonlinegame", null, null, null);
            }
        }

        // The state always reports the game as not followed, whether or not the unfollow
        // succeeded.
        JSONObject state = PushNoticeManager.buildFollowStateJson(gameId, packageName, false);
        String errMsg = success ? "" : ("delete interested game failed! gameId:" + gameId);

        NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, success, errMsg, state);

        // Notify change
        NineGameClientApplication.getInstance().getNotificationCenter().sendNotification(EventType.FOLLOW_STATE_CHANGE, state, 3);
    }
}
