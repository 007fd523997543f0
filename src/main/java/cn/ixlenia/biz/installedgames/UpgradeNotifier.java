/*
 * notifyUpgradableApps walks the reply once: each entry whose value is a JSON object is counted
 * and gets its own notification, and all other entries are skipped. After the loop the count is
 * sent once, even when it is zero.
 */
package cn.ixlenia.biz.installedgames;

import android.app.Notification;
import android.app.NotificationManager;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Tells the user about upgradable installed games: the count goes to the UI process
 * (UPDATE_UPGRADE_APP_COUNT) and each game gets a notification. The notification id is
 * BusinessUtil.buildIconKey(gameId, packageName).hashCode(), the id PackageInstalledTask cancels
 * once the new version is installed.
 */
public class UpgradeNotifier {

    private final NineGameClientApplication app;

    public UpgradeNotifier(NineGameClientApplication app) {
        this.app = app;
    }

    /**
     * upgradableApps is the upgrade-check reply: package name -> {gameId, gameName, ...}.
     */
    public void notifyUpgradableApps(JSONObject upgradableApps) {
        int count = 0;
        NotificationManager manager = app.getNotificationManager();
        for (Iterator keys = upgradableApps.keys(); keys.hasNext(); ) {
            String pkgName = (String) keys.next();
            JSONObject info = upgradableApps.optJSONObject(pkgName);
            // Entries whose value is not a JSON object are neither counted nor notified.
            if (info == null) {
                continue;
            }
            count++;
            // A missing gameId becomes -1, and a missing name is replaced by the package name.
            int gameId = info.optInt("gameId", -1);
            String name = info.optString("gameName", pkgName);
            // A tap opens the main pending intent, and auto-cancel then removes the notification.
            Notification notification = new Notification.Builder(app)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(app.getString(R.string.installed_upgrade_title, name))
                    .setContentText(app.getString(R.string.installed_upgrade_text))
                    .setContentIntent(app.getMainPendingIntent())
                    .setAutoCancel(true)
                    .getNotification();
            // The same game and package always give the same id, so a later check replaces that
            // game's notification instead of stacking another.
            manager.notify(BusinessUtil.buildIconKey(gameId, pkgName).hashCode(), notification);
        }
        // Sent once per call, after every entry has been seen.
        BackProcMessenger.sendInt(EventType.UPDATE_UPGRADE_APP_COUNT.ordinal(), count);
    }
}
