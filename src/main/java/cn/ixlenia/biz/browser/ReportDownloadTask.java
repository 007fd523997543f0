/*
 * A Runnable that puts the game info and the click's stat fields into one request and hands it to
 * PageNavigator. Any failure is logged, including a statInfo that is not a JSONObject and so fails
 * the cast, and in that case no download starts.
 */
package cn.ixlenia.biz.browser;

import org.json.JSONObject;

import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.module.download.PageNavigator;
import cn.ixlenia.module.log.Logger;

/**
 * Starts the download of the detail page's game, with the stat info of the click attached
 * (as QuickDownloadManager does for its games).
 */
class ReportDownloadTask implements Runnable {

    final GameDetailPage page;
    final JSONObject gameInfo;
    final Object statInfo;

    ReportDownloadTask(GameDetailPage page, JSONObject gameInfo, Object statInfo) {
        this.page = page;
        this.gameInfo = gameInfo;
        this.statInfo = statInfo;
    }

    @Override
    public void run() {
        try {
            JSONObject request = new JSONObject();
            request.put("gameInfo", gameInfo);
            StatHelper.appendStatInfo(request, (JSONObject) statInfo);
            PageNavigator.navigate(request, false);
        } catch (Exception e) {
            Logger.printError(e);
        }
    }
}
