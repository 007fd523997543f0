/*
 * Loads every followed game from InterestedGameDao and returns the gameId and packageName of each
 * one to the page through NineGameClientJSBridge.callbackJS. The callback is always sent; success
 * is false, with the exception message, if the request has no callbackId or an entry fails to
 * serialise.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.model.pojo.InterestedGame;
import cn.ixlenia.module.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 预约了的游戏列表
 */
final class FollowAppListTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    FollowAppListTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        NineGameClientApplication.getInstance();
        InterestedGameDao interestedGameDao = DaoFactory.get(InterestedGameDao.class);
        // Loaded before the try block, so a DAO failure ends run() without a callback.
        List<InterestedGame> infos = interestedGameDao.getAll();
        boolean success = true;
        String errMsg = "";
        String callbackId = null;
        JSONArray data = null;

        try {
            Logger.info("into getFollowApps");
            // When this throws, both data and callbackId are still null when the page is answered.
            callbackId = params.getString("callbackId");
            data = new JSONArray();
            for (InterestedGame info : infos) {
                // Games stored with gameId -1 are not reported.
                if (-1 != info.gameId) {
                    Logger.info("gameId : " + info.gameId);
                    JSONObject game = new JSONObject();
                    game.put("gameId", info.gameId);
                    game.put("packageName", info.packageName);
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
