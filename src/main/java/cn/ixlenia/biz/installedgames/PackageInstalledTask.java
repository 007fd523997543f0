/*
 * Handles a newly installed package on a background thread. It matches the installed file to a
 * download record by package name, version code and file size, and adds a matched package to the
 * installed table. A package with no record and no installed-table entry is announced as installed
 * without a record, and work stops. Otherwise it attaches a game id and name, registers the game,
 * broadcasts PACKAGE_INSTALLED, handles the install file, reports stats, refreshes game info and
 * cancels the upgrade notification.
 */
package cn.ixlenia.biz.installedgames;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.ixlenia.biz.quickdown.QuickDownloadManager;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.database.InstalledGameDao;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.module.download.PageNavigator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Run package installed background task
 */
class PackageInstalledTask implements Runnable {
    final PackageChangeReceiver receiver;
    final String packageName;

    PackageInstalledTask(PackageChangeReceiver receiver, String packageName) {
        this.receiver = receiver;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            // Throws NameNotFoundException if the package is already gone; that is caught below
            // and only printed.
            PackageInfo packageInfo = receiver.registrar.app.getPackageManager().getPackageInfo(packageName, 0);
            File installedPackage = new File(packageInfo.applicationInfo.sourceDir); // get the installed package file
            Logger.debug("packageInfo.applicationInfo.sourceDir:" + packageInfo.applicationInfo.sourceDir);
            // If the install file is missing, nothing further happens.
            if (installedPackage.exists()) {
                GameDao gameDao = DaoFactory.getDao(GameDao.class);

                // All three keys must match, so a different version code or file size finds no
                // record.
                DownloadRecord record = gameDao.findRecord(packageInfo.packageName, packageInfo.versionCode, installedPackage.length());
                InstalledGameDao installedDao = receiver.registrar.app.getInstalledGameDao(true);
                boolean packageExists = installedDao.exists(packageInfo.packageName);
                Logger.debug("exists");
                if (record != null) {
                    Logger.debug("hasrecord");
                    gameDao.updateApkState(record.gameId, record.pkgName, -1L, -1L, 3);
                    // A matched package is added to the installed table, so packageExists is true
                    // for the rest of the run.
                    if (!packageExists) {
                        Logger.debug("packageExists" + packageExists);
                        installedDao.add(record.pkgName);
                        packageExists = true;
                    }
                }

                InstalledGameInfo pkg = new InstalledGameInfo(packageInfo);
                Logger.debug("packageExists:" + packageExists);
                // Only packages with no matching record that are also absent from the installed
                // table reach this branch.
                if (!packageExists) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("installed_game_info", pkg);
                    BackProcMessenger.sendParcelable(
                            EventType.PACKAGE_INSTALLED_HAS_NO_RECORD.ordinal(), bundle);
                    return;
                }

                try {
                    if (record != null) {
                        pkg.gameId = record.gameId;
                        pkg.gameName = record.gameName;
                        receiver.registrar.app.getInstalledGameManager().saveGameInfo(record.pkgName, record.gameId,
                                record.gameName);
                    } else {
                        // Fallback lookup in a preference JSON shaped like
                        // {"pkg":{"game_id":12,"game_name":"..."}}. The "{}" default gives no
                        // match and leaves the id and name unset.
                        JSONObject jsonPackageId = new JSONObject(receiver.registrar.app
                                .getPreferences().getString("pref_game_id_info",
                                        "{}"));
                        if (jsonPackageId.has(packageName)) {
                            JSONObject pkgInfo = jsonPackageId
                                    .getJSONObject(packageName);
                            if (pkgInfo.has("game_id")) {
                                pkg.gameId = pkgInfo.getInt("game_id");
                            }
                            if (pkgInfo.has("game_name")) {
                                pkg.gameName = pkgInfo
                                        .getString("game_name");
                            }
                        }
                    }
                    receiver.registrar.app.getInstalledGameManager().addInstalledGame(pkg);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("installed_game_info",
                            pkg);
                    // record may be null here, so receivers of this bundle get a null
                    // download_record for unrecorded packages.
                    bundle.putParcelable("download_record",
                            record);
                    BusinessUtil.updatePlayGameSort(pkg.packageName, 0L, true);
                    BackProcMessenger.sendParcelable(
                            EventType.PACKAGE_INSTALLED.ordinal(), bundle);
                    if (record != null) {
                        // auto_delete_pkg defaults to true. The toast then tells the user the
                        // named game's install package was deleted, shows the space saved as
                        // formatted by JsonUtil.formatSize, and says auto delete can be turned off
                        // in settings.
                        if (receiver.registrar.app.getPreferences()
                                .getBoolean("auto_delete_pkg", true)) {
                            PageNavigator.handleInstalledRecord(record, false);
                            String message = "已删除" + record.gameName
                                    + "安装包，节省"
                                    + JsonUtil.formatSize(record.fileLength)
                                    + "空间，可在设置中关闭自动删除。";
                            receiver.registrar.app.showToast(message,
                                    null, 0, 0);
                        } else {
                            PageNavigator.handleInstalledRecord(record, true);
                        }

                        // stat quick install
                        if (QuickDownloadManager.isPendingQuickDownload(record.gameId)) {
                            // A pending quick download is reported with the gsxz tag and then
                            // cleared, so a later install of the same game is reported with an
                            // empty tag.
                            EventStatReporter.getInstance().report("installsuccess`" + record.gameId + "`gsxz`");
                            QuickDownloadManager.clearPendingQuickDownload(record.gameId);
                        } else {
                            EventStatReporter.getInstance().report("installsuccess`" + record.gameId + "``");
                        }
                    }
                    receiver.registrar.app.getInstalledGameManager().requestGameInfo(true);
                    receiver.registrar.app.getInstalledGameManager().reportInstalledGames(true);
                    Logger.debug("czs-runUpgradeListTasks");
                    // cancel upgrade notification
                    receiver.registrar.app.getNotificationManager().cancel(BusinessUtil.buildIconKey(
                            pkg.gameId, pkg.packageName).hashCode());

                } catch (JSONException e) {
                    // A malformed preference JSON or a non-integer game_id ends the task here,
                    // after the game may already be saved but before it is registered and
                    // broadcast.
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
