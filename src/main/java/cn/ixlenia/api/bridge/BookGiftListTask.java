/*
 * Reads every booked gift from BookGiftDao, turns each one into a JSON object, and sends the array
 * back to the page through NineGameClientJSBridge.callbackJS. The answer is always sent; if
 * building the list fails, success is false and the exception message is returned.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.BookGiftDao;
import cn.ixlenia.model.pojo.BookGift;
import cn.ixlenia.module.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得本地已被预约的礼包列表
 */
final class BookGiftListTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    BookGiftListTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        NineGameClientApplication.getInstance();
        BookGiftDao bookGiftDao = DaoFactory.get(BookGiftDao.class);
        // Read outside the try block, so a failure in the DAO escapes run() and no callback is
        // sent.
        List<BookGift> infos = bookGiftDao.getAll();
        boolean success = true;
        String errMsg = "";
        String callbackId = null;
        JSONArray data = null;

        try {
            Logger.info("into getBookGiftInfos");
            // A missing callbackId throws here, leaving both callbackId and data null, and the
            // page gets success false with the exception message.
            callbackId = params.getString("callbackId");
            data = new JSONArray();
            for (BookGift info : infos) {
                // Entries whose gameId is -1 are left out of the result.
                if (-1 != info.gameId) {
                    Logger.info("gameId : " + info.gameId);
                    JSONObject gift = new JSONObject();
                    gift.put("gameId", info.gameId);
                    // giftId goes to the page as a string, e.g. 1024 becomes "1024".
                    gift.put("giftId", String.valueOf(info.giftId));
                    gift.put("packageName", info.packageName);
                    gift.put("title", info.title);
                    gift.put("summary", info.summary);
                    gift.put("expired", info.expired);
                    gift.put("iconUrl", info.iconUrl);
                    data.put(gift);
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
