/*
 * Builds the page's list of locally stored gifts from GiftDao and returns it through
 * NineGameClientJSBridge.callbackJS. For each gift it prefers the package name of the installed
 * game over the one stored with the gift. The lookup map of installed games is built first, so
 * each gift can be matched by gameId while it is serialised. The callback is always sent; on any
 * failure success is false, and data holds only the entries added before the failure.
 */
package cn.ixlenia.api.bridge;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GiftDao;
import cn.ixlenia.model.pojo.Gift;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得本地所有礼包列表
 */
final class MyGiftListTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    MyGiftListTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        NineGameClientApplication.getInstance();
        GiftDao giftDao = DaoFactory.get(GiftDao.class);
        // Both reads sit outside the try block, so a failure in either ends run() with no answer
        // to the page.
        List<Gift> gifts = giftDao.getAll();
        List<InstalledGameInfo> installedGames = NineGameClientApplication.getInstance().getInstalledGameManager().getInstalledGames();
        Map<Integer, String> gameId2PkgName = new HashMap<Integer, String>();
        for (InstalledGameInfo installedGameInfo : installedGames) {
            // game id and package
            gameId2PkgName.put(installedGameInfo.gameId, installedGameInfo.packageName);
        }

        boolean success = true;
        String errMsg = "";
        String callbackId = null;
        JSONArray data = null;

        try {
            Logger.info("into getMyGiftInfos");
            callbackId = params.getString("callbackId");
            data = new JSONArray();
            for (Gift gift : gifts) {
                if (-1 != gift.gameId) {
                    Logger.info("gameId : " + gift.gameId);
                    JSONObject giftObj = new JSONObject();
                    giftObj.put("gameId", gift.gameId);
                    giftObj.put("giftId", String.valueOf(gift.giftId));
                    String pkgName = gameId2PkgName.get(gift.gameId);
                    // Example: a gift for gameId 7 stored with c.d, while installed game 7 is a.b,
                    // gets packageName a.b; an empty or missing installed name falls back to c.d.
                    if (!TextUtils.isEmpty(pkgName)) {
                        giftObj.put("packageName", pkgName);
                    } else {
                        giftObj.put("packageName", gift.packageName);
                    }
                    giftObj.put("validTimeBegin", gift.validTimeBegin);
                    giftObj.put("validTimeEnd", gift.validTimeEnd);
                    giftObj.put("title", gift.title);
                    giftObj.put("summary", gift.summary);
                    giftObj.put("expired", gift.expired);
                    // giftCode must be JSON object text; anything else throws and stops the loop,
                    // failing the request.
                    giftObj.put("giftCode", new JSONObject(gift.giftCode));
                    giftObj.put("pickupType", gift.pickupType);
                    giftObj.put("isTransfer", gift.isTransfer);
                    // isMulti is sent under the key codePairs.
                    giftObj.put("codePairs", gift.isMulti);
                    giftObj.put("iconUrl", gift.iconUrl);
                    data.put(giftObj);
                    Logger.info("data : " + data);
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
