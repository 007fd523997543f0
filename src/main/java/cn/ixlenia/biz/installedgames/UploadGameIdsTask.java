/*
 * Sends two requests for the known game ids of installed games; their results go to the manager's
 * onRequestFinished. Under dataLock it walks installedGames, skipping unknown ids (-1) and
 * duplicates, and collects each id both into a JSON array for the game-info request and into a
 * comma-ended string for the gift-list request. Nothing is sent when no id is known.
 */
package cn.ixlenia.biz.installedgames;

import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.net.api.ApiUrls;

import java.util.Iterator;

import org.json.JSONArray;

class UploadGameIdsTask implements Runnable {

    final InstalledGameManager manager;

    UploadGameIdsTask(InstalledGameManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.dataLock.lock();

            JSONArray itemsToReport = new JSONArray();
            StringBuilder idsBuffer = new StringBuilder();
            Iterator itemsIter = manager.installedGames.iterator();

            while (itemsIter.hasNext()) {
                InstalledGameInfo gameInfo = (InstalledGameInfo) itemsIter
                        .next();
                // Duplicates are found by wrapping in commas: with idsBuffer "12,34," the search
                // text is ",12,34,", so id 3 is looked up as ",3," and isn't matched inside 34.
                if (gameInfo.gameId != -1
                        && ("," + idsBuffer).indexOf("," + gameInfo.gameId + ",") == -1) {
                    itemsToReport.put(gameInfo.gameId);
                    idsBuffer.append(gameInfo.gameId).append(",");
                }
            }

            cn.ixlenia.module.log.Logger.debug("GameIdArray: " + itemsToReport.toString());

            if (itemsToReport.length() > 0) {
                Request gameInfoRequest = ApiUrls.createGameInfoRequest(itemsToReport.toString());
                manager.app.getRequestManager().execute(gameInfoRequest, manager);
                // Passes the time the manager last stored under update_gift_info_last_time while
                // handling a gift list, or 0 before any.
                long lastTimestamp = manager.app.getPreferences().getLong("update_gift_info_last_time", 0L);
                Request giftListRequest = ApiUrls.createGiftListRequest(idsBuffer.toString(), lastTimestamp);
                manager.app.getRequestManager().execute(giftListRequest, manager);
            }
        } finally {
            manager.dataLock.unlock();
        }
    }
}
