/*
 * Decides how recommend data is prepared after startup and sets startupCheckDone in both branches.
 * When the is_quick_download string resource equals "true" (ignoring case), it scans downloads
 * instead of loading recommend data.
 */
package cn.ixlenia.app;

import cn.ixlenia.R;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.module.log.Logger;

class QuickDownloadCheckTask implements Runnable {
    final AppInitTask parent;
    QuickDownloadCheckTask(AppInitTask parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        if ("true".equalsIgnoreCase(parent.application.getString(R.string.is_quick_download))) {
            Logger.log("scan quick download file");
            if(QuickDownloadManager.getInstance().scanDownloads()){
                // Written only when scanDownloads returns true.
                parent.application.getPreferences().edit().putBoolean("recommend_is_showed", true).commit();
            }
            parent.application.startupCheckDone = true;
        } else {
            if (VestMode.isVestRestricted(2)) {
                // loadRecommendData is called only when isVestRestricted(2) returns true.
                parent.application.loadRecommendData();
            } else {
                // While vest mode is on, no data is loaded and recommendDataReady is set directly.
                parent.application.recommendDataReady = true;
            }
            parent.application.startupCheckDone = true;
        }
    }
}
