/*
 * Lists installed games from JsonUtil.getInstalledGames and returns the gameId and packageName of
 * every entry with a known game id to the page via NineGameClientJSBridge.callbackJS. The callback
 * is sent even when building the list fails.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.lib.util.InstalledGameEntry;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstalledGameListTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    InstalledGameListTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        NineGameClientApplication.getInstance();
        // Fetched outside the try block, so a failure here escapes run() and no answer is sent.
        List<InstalledGameEntry> infos = JsonUtil.getInstalledGames();
        boolean success = true;
        String errMsg = "";
        String callbackId = null;
        JSONArray data = null;

        try {
            Logger.info("into getInstallGame");
            // Without a callbackId this throws, and the page is answered with success false and
            // null data.
            callbackId = params.getString("callbackId");
            data = new JSONArray();
            for (InstalledGameEntry info : infos) {
                // Entries whose gameInfo.gameId is -1 are skipped; a null gameInfo throws and
                // fails the whole request.
                if (info.gameInfo.gameId != -1) {
                    Logger.info("gameId : " + info.gameInfo.gameId);
                    JSONObject game = new JSONObject();
                    game.put("gameId", info.gameInfo.gameId);
                    game.put("packageName", info.gameInfo.packageName);
                    data.put(game);
                }
            }
        } catch (Exception e) {
            success = false;
            errMsg = e.getMessage();
            e.printStackTrace();
        }

        NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, success, errMsg, data);
    }
}
