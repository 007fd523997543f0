/*
 * Keeps an in-memory list of installed games, built from the device's packages filtered by
 * isCandidateApp and the game package DAO, plus a map by package name kept in step. Per-package
 * game ids and names are cached as one JSON object in the pref_game_id_info preference.
 * runRepeatableTasks starts RepeatTaskRunner, which calls uploadInstalledPackages,
 * reportInstalledGames and requestGameInfo. Each of these sends a request with this object as
 * listener, and onRequestFinished dispatches on the request type to update preferences and the
 * game list, and sends events through BackProcMessenger. dataLock is taken by
 * requestPropertiesForInstalledGames, reportInstalledGames, saveGameInfo and the background tasks
 * around their use of pref_game_id_info or installedGames.
 */
package cn.ixlenia.biz.installedgames;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestListener;
import cn.ixlenia.model.database.GamePackageDao;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.AppGameCheck;
import cn.ixlenia.net.request.GameIdForPkgRequest;
import cn.ixlenia.system.receiver.BackProcessReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledGameManager implements RequestListener {

    /**
     * Games that passed the filter, in scan order, with later additions appended; package-visible
     * because RepeatTaskRunner and UploadGameIdsTask read it. initInstalledGames clears the old
     * list and then replaces the reference, so a list obtained earlier from getInstalledGames ends
     * up empty.
     */
    ArrayList installedGames = new ArrayList(0);

    /**
     * Package name to the same InstalledGameInfo instance held in installedGames; addInstalledGame
     * and removeInstalledGame rely on that identity to remove the list entry.
     */
    private Map gamesByPackage = new HashMap(0);
    /**
     * Time of the last reportInstalledGames pass that reached the end of its gated block, 0 until
     * one does in this instance; with the 1800000 ms (30 minute) interval it limits how often
     * upgrade checks are sent.
     */
    private long lastGameUploadTime = 0L;
    /**
     * Both keys are written into the pref_game_id_info object next to the package entries and hold
     * the times that collectGamesNeedingInfo compares against the min and max effective times.
     */
    private String absentGidsUpdateTimeKey = "absent_gids_last_update_time";
    private String existingGidsUpdateTimeKey = "existing_gids_last_update_time";

    /**
     * Package-visible so PutGameIdTask and UploadGameIdsTask can take it.
     */
    final ReentrantLock dataLock = new ReentrantLock();

    /**
     * Null until ExcludedPackagesLoader finishes on the background executor; while null,
     * isCandidateApp excludes nothing.
     */
    Set excludedPackages;

    /**
     * Set by runRepeatableTasks and cleared by RepeatTaskRunner when its run ends, so calls made
     * while a run is pending don't queue another.
     */
    boolean repeatTaskRunning;

    NineGameClientApplication app;

    private static final Object staticLock = new Object();
    /**
     * Last upgradable-apps object restored from pref_upgradable_apps, static and shared by all
     * instances; reportInstalledGames shows it again while the check isn't due. The 1201 handler
     * stores its result only in preferences, not here.
     */
    private static JSONObject upgradableApps;

    /**
     * Check time restored from pref_upgradable_apps_last_check_time; 0 means none restored yet,
     * which makes isUpgradeCheckDue true.
     */
    private static long upgradeCheckTime;

    /**
     * Excluded packages load in the background, so a scan started right after construction may run
     * before they are set.
     */
    public InstalledGameManager() {
        app = NineGameClientApplication.getInstance();
        loadExcludedPackagesAsync();
    }

    /**
     * True once more than 600000 ms (10 minutes) have passed; at exactly 600000 ms it is still
     * false.
     */
    private static boolean isExpired(long timestamp) {
        return System.currentTimeMillis() - timestamp > 600000L;
    }

    public static boolean isUpgradeCheckDue() {
        return 0L == upgradeCheckTime || isExpired(upgradeCheckTime);
    }

    /**
     * Rebuilds the game list from PackageManager: a package must pass isCandidateApp and also be
     * present in the game package DAO.
     */
    public void initInstalledGames() {
        Logger.debug("start initInstalledGameInfoListAndMap");

        GamePackageDao filter = this.app.getGamePackageDao(true);
        List<PackageInfo> pkgInfos = this.app.getPackageManager()
                .getInstalledPackages(0);
        int num = pkgInfos == null ? 0 : pkgInfos.size();
        ArrayList installedGames = new ArrayList(num);
        Map gamesByPackage = new HashMap(num);

        for (PackageInfo pkgInfo : pkgInfos) {
            if (!isCandidateApp(pkgInfo) || !filter.contains(pkgInfo.packageName))
                continue;
            InstalledGameInfo installedGame = new InstalledGameInfo(pkgInfo);
            installedGames.add(installedGame);
            gamesByPackage.put(pkgInfo.packageName, installedGame);
        }

        // The new list and map are swapped in only when at least one game was found; with none
        // found, the previous list and map remain and no events are sent.
        if (installedGames.size() > 0) {
            // Clearing before the swap empties the old list object, including any reference to it
            // handed out by getInstalledGames.
            this.installedGames.clear();
            this.installedGames = installedGames;
            this.gamesByPackage = gamesByPackage;
            // The list is sent first, then a bare change notice with a null payload.
            BackProcMessenger.sendParcelableList(EventType.INSTALLED_GAMES_LOADED.ordinal(), this.installedGames);
            BackProcMessenger.sendParcelable(EventType.NOTIFY_INSTALLED_GAME_CHANGED.ordinal(), null);
        }

        // Runs even when nothing was swapped, so stored ids are applied to whichever list is
        // current.
        applyStoredGameIds();
        // Gets the unfiltered package list, so the stat covers all installed apps, not only games.
        recordInstalledAppsStat(pkgInfos);

        Logger.debug("end initInstalledGameInfoListAndMap");
    }

    private void loadExcludedPackagesAsync() {
        BackgroundExecutor.execute(new ExcludedPackagesLoader(this));
    }

    /**
     * A candidate is not under one of the listed vendor prefixes, not this app or a name starting
     * with its package name, not excluded, and not flagged as a system app. A missing
     * applicationInfo counts as not system.
     */
    private boolean isCandidateApp(PackageInfo pkgInfo) {
        String pkgName = pkgInfo.packageName;
        boolean isSystem = pkgName.startsWith("com.google")
                || pkgName.startsWith("com.android")
                || pkgName.startsWith("com.miui")
                || pkgName.startsWith("com.samsung")
                || pkgName.startsWith("com.htc")
                || pkgName.startsWith(this.app.getPackageName());
        boolean isExcluded = this.excludedPackages == null ? false
                : this.excludedPackages.contains(pkgName);
        boolean isFlaggedAsSystem = pkgInfo.applicationInfo == null ? false
                : (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return !isSystem && !isExcluded && !isFlaggedAsSystem;
    }

    /**
     * Copies game_id and game_name from pref_game_id_info onto each listed game whose package is a
     * key there; games without an entry keep their values. A parse or type error is printed and
     * the rest of the list is skipped.
     */
    private void applyStoredGameIds() {
        Logger.debug("start initInstalledGameInfo");
        try {
            JSONObject stored = new JSONObject(app
                    .getPreferences().getString(
                            "pref_game_id_info",
                            "{}"));
            // An empty stored object means there is nothing to apply.
            if (stored.length() <= 0) {
                return;
            }
            Iterator installedGameIter = installedGames.iterator();
            while (installedGameIter.hasNext()) {
                InstalledGameInfo installedGame = (InstalledGameInfo) installedGameIter
                        .next();
                if (stored.has(installedGame.packageName)) {
                    readStoredGameInfo(stored, installedGame);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("end initInstalledGameInfo");
    }

    /**
     * A missing field leaves the game's value unchanged; getJSONObject throws JSONException when
     * the package's value isn't an object, and both callers catch it.
     */
    void readStoredGameInfo(JSONObject objects,
                                    InstalledGameInfo installedGame) throws JSONException {
        JSONObject gameObj = objects
                .getJSONObject(installedGame.packageName);
        if (gameObj.has("game_id")) {
            installedGame.gameId = gameObj.getInt("game_id");
        }
        if (gameObj.has("game_name")) {
            installedGame.gameName = gameObj.getString("game_name");
        }
    }

    /**
     * Sends candidate package names for a game check only when the time since
     * pref_pkginfo_last_update_time reaches pref_key_pkgs_database_effective_time. Both default to
     * 0, so the first run passes the gate; the result handler stamps them, e.g. an effective time
     * of 86400000 ms makes the next upload wait a day.
     */
    final void uploadInstalledPackages() {
        Logger.debug(">>>> start filterGamesFromInstalledApps");

        long now = System.currentTimeMillis();
        SharedPreferences prefs = this.app.getPreferences();

        if (now - prefs.getLong("pref_pkginfo_last_update_time", 0L) >= prefs
                .getLong("pref_key_pkgs_database_effective_time", 0L)) {
            JSONArray apps = new JSONArray();
            PackageManager pkgManager = this.app.getPackageManager();
            // A failure reading installed packages is logged and leaves the list null, so nothing
            // is sent.
            List<PackageInfo> installedPkgs = null;
            try {
                installedPkgs = pkgManager.getInstalledPackages(0);
            } catch (Exception e) {
                Logger.error(e);
            }

            if (installedPkgs != null) {
                // Unlike initInstalledGames, the game package DAO isn't consulted: every candidate
                // name is sent.
                for (PackageInfo pkg : installedPkgs) {
                    if (!isCandidateApp(pkg))
                        continue;
                    apps.put(pkg.packageName);
                }
            }
            // An empty array sends nothing and stamps nothing, so the gate stays open for the next
            // run.
            if (apps.length() > 0) {
                this.app.getRequestManager().execute(
                        ApiUrls.createAppGameCheckRequest(apps.toString()), this);
            }
        }

        Logger.debug(">>>> end filterGamesFromInstalledApps");
    }

    /**
     * Builds one stat line of every installed app except this one, as label_package_versionCode
     * entries each ended by '|', e.g. "applist`Foo_com.foo_3|Bar_com.bar_7|".
     */
    private void recordInstalledAppsStat(List infos) {
        Logger.debug("start addStatForInstalledApps");

        StringBuilder builder = new StringBuilder("applist`");
        PackageManager packageManager = this.app.getPackageManager();
        String selfPkg = this.app.getPackageName();

        Iterator appIter = infos.iterator();

        while (appIter.hasNext()) {
            PackageInfo info = (PackageInfo) appIter.next();
            if (info == null)
                continue;
            // An entry whose label lookup throws is skipped.
            try {
                if (selfPkg.equals(info.packageName))
                    continue;
                builder.append(packageManager.getApplicationLabel(info.applicationInfo)).append('_');
                builder.append(info.packageName).append('_');
                builder.append(info.versionCode).append('|');
            } catch (Exception exception) {
            }
        }

        System.gc();

        // Closes the line: the final '|' becomes '`' and one more '`' is added, so the example
        // ends "Bar_com.bar_7``"; with no entries the line becomes "applist```".
        if (builder.lastIndexOf("|") != -1) {
            builder.setCharAt(builder.length() - 1, '`');
            builder.append('`');
        } else {
            builder.append("``");
        }

        String statString = builder.toString();

        SharedPreferences prefs = this.app.getPreferences();
        String recordedApps = prefs.getString("pref_applist", null);
        // The line is stored and counted only when its hashCode differs from the stored one, so an
        // unchanged app list isn't counted again.
        if (recordedApps == null || recordedApps.hashCode() != statString.hashCode()) {
            prefs.edit().putString("pref_applist", statString).commit();
            EventStatReporter.getInstance().count(statString);
        }

        Logger.debug("end addStatForInstalledApps");
    }

    /**
     * Builds the per-package id request under dataLock, choosing packages and update type through
     * collectGamesNeedingInfo; the reply is handled in onRequestFinished, which doesn't take the
     * lock.
     */
    private void requestPropertiesForInstalledGames() {
        Logger.debug("start initPropertiesForInstalledGames");

        try {
            dataLock.lock();

            long now = System.currentTimeMillis();
            JSONObject stored = new JSONObject(this.app.getPreferences().getString("pref_game_id_info", "{}"));
            JSONObject toReport = new JSONObject();
            int updateType = collectGamesNeedingInfo(stored, toReport, absentGidsUpdateTimeKey, existingGidsUpdateTimeKey, now);

            // Returning here still unlocks through finally, but the end log line is skipped.
            if (toReport.length() <= 0) {
                return;
            }
            Request request = ApiUrls.createGameIdForPkgRequest(toReport.toString(), updateType);
            this.app.getRequestManager().execute(request, this);
        } catch (Exception e) {
            // For example, a stored time key present without the matching effective-time key makes
            // getLong throw here, and no request is sent.
            e.printStackTrace();
        } finally {
            dataLock.unlock();
        }

        Logger.debug("end initPropertiesForInstalledGames");
    }

    /**
     * Finishes the "gamelist`" line the 1401 handler builds from ids each followed by '_', e.g.
     * "gamelist`12_34_" becomes "gamelist`12_34``" and an empty one "gamelist```"; it is stored
     * and counted only when its hashCode differs from pref_gamelist.
     */
    private void recordInstalledGamesStat(StringBuilder buffer) {
        Logger.debug("start addStatForInstalledGames");

        if (buffer.lastIndexOf("_") != -1) {
            buffer.setCharAt(buffer.length() - 1, '`');
            buffer.append('`');
        } else {
            buffer.append("``");
        }

        String toStat = buffer.toString();

        SharedPreferences prefs = this.app.getPreferences();
        String recordedGames = prefs.getString("pref_gamelist", null);
        if (recordedGames == null || recordedGames.hashCode() != toStat.hashCode()) {
            prefs.edit().putString("pref_gamelist", toStat).commit();
            EventStatReporter.getInstance().count(toStat);
        }

        Logger.debug("end addStatForInstalledGames");
    }

    /**
     * Records the startup time, then broadcasts the push-service start action. The 1401 handler
     * calls this from finally, so it runs for every 1401 result; a reply that isn't JSON fails in
     * GameIdForPkgRequest and never reaches the handler.
     */
    private void startPushService() {
        this.app.getPreferences().edit()
                .putLong("pre_key_client_start_up_last_time", new Date().getTime()).commit();
        Intent pushSvcIntent = new Intent();
        pushSvcIntent.setAction("cn.ixlenia.notifications.push.start.service");
        this.app.sendBroadcast(pushSvcIntent);
    }

    // Picks which installed games need their properties requested, depending on how old the stored data is
    private int collectGamesNeedingInfo(JSONObject storedPropsJson, JSONObject outPropsJson,
                                        String absentUpdateKey, String existingUpdateKey, long now) throws JSONException {
        // Three tiers, each returned as the update type that the 1401 handler uses to decide how
        // to merge the reply.
        int updateType = 0;
        // Full resend when the existing-ids time is missing or at least the max effective time
        // old. Example: now 10000, stored 4000, max 5000 gives 6000 >= 5000, so every game is sent
        // with TYPE_NONE.
        if (!storedPropsJson.has(existingUpdateKey) || now - storedPropsJson.getLong(existingUpdateKey) >= storedPropsJson.getLong(GameIdForPkgRequest.maxEffectiveTimeKey)) {
            Iterator installedGameIter = installedGames.iterator();
            while (installedGameIter.hasNext()) {
                InstalledGameInfo g = (InstalledGameInfo) installedGameIter.next();
                outPropsJson.put(g.packageName, buildGameInfoJson(g));
            }
            updateType = GameIdForPkgRequest.TYPE_NONE;
        } else {
            // Otherwise, when the absent-ids time is missing or at least the min effective time
            // old, games with no entry or with game_id -1 are sent with TYPE_FULL.
            if (!storedPropsJson.has(absentUpdateKey) || now - storedPropsJson.getLong(absentUpdateKey) >= storedPropsJson.getLong(GameIdForPkgRequest.minEffectiveTimeKey)) {
                Iterator installedGameIter = installedGames.iterator();
                while (installedGameIter.hasNext()) {
                    InstalledGameInfo g = (InstalledGameInfo) installedGameIter.next();
                    if (!storedPropsJson.has(g.packageName)) {
                        outPropsJson.put(g.packageName, buildGameInfoJson(g));
                    } else {
                        JSONObject props = storedPropsJson.getJSONObject(g.packageName);
                        if (props.has("game_id") && props.getInt("game_id") == -1) {
                            outPropsJson.put(g.packageName, buildGameInfoJson(g));
                        }
                    }
                }
                updateType = GameIdForPkgRequest.TYPE_FULL;
            } else {
                // Within both windows only games with no stored entry are sent, with TYPE_PARTIAL;
                // this can leave the output empty, and the caller then sends nothing.
                Iterator installedGameIter = installedGames.iterator();
                while (installedGameIter.hasNext()) {
                    InstalledGameInfo g = (InstalledGameInfo) installedGameIter.next();
                    if (!storedPropsJson.has(g.packageName)) {
                        outPropsJson.put(g.packageName, buildGameInfoJson(g));
                    }
                }
                updateType = GameIdForPkgRequest.TYPE_PARTIAL;
            }
        }
        return updateType;
    }

    /**
     * Stores one package's id and name in pref_game_id_info without blocking: if dataLock is free
     * it writes now, otherwise PutGameIdTask waits for the lock on the background executor and the
     * write lands later. The in-memory InstalledGameInfo isn't changed.
     */
    public void saveGameInfo(String pkgName, int gameId, String gameName) {
        try {
            final JSONObject archivedInfo = new JSONObject();
            archivedInfo.put("game_id", gameId);
            archivedInfo.put("game_name", gameName);

            if (dataLock.tryLock()) {
                try {
                    saveGameIdInfo(pkgName, archivedInfo);
                } finally {
                    dataLock.unlock();
                }
            } else {
                BackgroundExecutor.execute(new PutGameIdTask(this,
                        pkgName,
                        archivedInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A game with the same package is replaced by removing the old instance from the list; the new
     * one goes to the end, so its position can change.
     */
    public void addInstalledGame(InstalledGameInfo installedGame) {
        if (gamesByPackage.containsKey(installedGame.packageName)) {
            installedGames.remove(gamesByPackage.get(installedGame.packageName));
        }
        installedGames.add(installedGame);
        gamesByPackage.put(installedGame.packageName, installedGame);
        BackProcMessenger.sendParcelable(EventType.NOTIFY_INSTALLED_GAME_CHANGED.ordinal(), null);
    }

    /**
     * Read-modify-write of the whole pref_game_id_info object; saveGameInfo and PutGameIdTask call
     * it under dataLock, so saves through them don't drop each other's entries.
     */
    void saveGameIdInfo(String pkgName, JSONObject archivedInfo) throws JSONException {
        JSONObject storedInfo = new JSONObject(
                app.getPreferences().getString("pref_game_id_info", "{}"));
        storedInfo.put(pkgName, archivedInfo);
        app.getPreferences().edit()
                .putString("pref_game_id_info", storedInfo.toString()).commit();
    }

    /**
     * Per-package request body: the APK size, which File.length reports as 0 when the file is
     * missing, and the channel.
     */
    private JSONObject buildGameInfoJson(InstalledGameInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("file_size", new File(info.filePath).length());
        json.put("ch", info.channel);
        return json;
    }

    /**
     * Starts UploadGameIdsTask only once some game id info is stored, and only when forced or when
     * more than 7200000 ms (two hours) have passed since pref_game_info_last_update_time, which
     * the 1001 handler stamps.
     */
    public void requestGameInfo(boolean forceRefresh) {
        long lastGameInfoUpdateTime = this.app.getPreferences().getLong(
                "pref_game_info_last_update_time", 0L);
        if (this.app.getPreferences().contains("pref_game_id_info")) {
            if (forceRefresh || System.currentTimeMillis() - lastGameInfoUpdateTime > 7200000L) {
                BackgroundExecutor.execute(new UploadGameIdsTask(this));
            }
        }
    }

    /**
     * Sends installed games with known ids for an upgrade check, at most once per 1800000 ms (30
     * minutes) per instance unless uploadAlways is set, and only after some game id info is
     * stored.
     */
    public void reportInstalledGames(boolean uploadAlways) {
        try {
            dataLock.lock();

            long now = System.currentTimeMillis();
            if (app.getPreferences().contains("pref_game_id_info")
                    && (this.lastGameUploadTime == 0L
                    || now - this.lastGameUploadTime >= 1800000L || uploadAlways)) {

                JSONArray array = new JSONArray();
                for (int i = 0; i < installedGames.size(); i++) {
                    InstalledGameInfo game = (InstalledGameInfo) installedGames.get(i);
                    // -1 marks a game with no id; such games are left out.
                    if (game.gameId != -1) {
                        JSONObject obj = new JSONObject();
                        obj.put("pkg_name", game.packageName);
                        obj.put("version_code", game.versionCode);
                        obj.put("game_id", game.gameId);
                        obj.put("ch", game.channel);
                        array.put(obj);
                        Logger.debug(array.toString());
                    }
                }

                // With no known ids nothing is sent, but the upload time is still stamped at the
                // end.
                if (array.length() > 0) {
                    // uploadAlways bypasses both the in-memory due check and the persisted
                    // 10-minute window.
                    if (uploadAlways || isUpgradeCheckDue()) {
                        if (!uploadAlways) {
                            long lastCheckTime = app
                                    .getPreferences()
                                    .getLong(
                                            "pref_upgradable_apps_last_check_time",
                                            0L);

                            // The last persisted check is under 600000 ms old, so its time and
                            // result are restored instead of asking again. Example: checked 4
                            // minutes ago, 600000 + last exceeds now, the cached apps are shown,
                            // and upgradeCheckTime keeps the check not due for the remaining 6
                            // minutes.
                            if (600000L + lastCheckTime > System.currentTimeMillis()) {
                                upgradeCheckTime = lastCheckTime;
                                String restored = app.getPreferences()
                                        .getString(
                                                "pref_upgradable_apps", null);
                                if (restored != null) {
                                    try {
                                        upgradableApps = new JSONObject(
                                                restored);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (upgradableApps != null
                                        && upgradableApps.length() > 0) {
                                    this.app.getUpgradeNotifier().notifyUpgradableApps(
                                            upgradableApps);
                                }

                                // This return and the one in the not-due branch skip the final
                                // stamp, so lastGameUploadTime stays unchanged and the 30-minute
                                // gate doesn't hold back the next call.
                                return;
                            }
                        }
                        Request request = ApiUrls.createUpgradeCheckRequest(array.toString());
                        app.getRequestManager().execute(request, this);
                    } else {
                        // Not due: shows the result restored earlier without sending a request.
                        if (upgradableApps != null
                                && upgradableApps.length() > 0) {
                            this.app.getUpgradeNotifier().notifyUpgradableApps(
                                    upgradableApps);
                        }
                        return;
                    }
                }

                // Stamped after a request is sent, or when no game had an id.
                this.lastGameUploadTime = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataLock.unlock();
        }
    }

    /**
     * Cancels any alarm for the same intent before scheduling. ELAPSED_REALTIME_WAKEUP wakes
     * the device. It fires first after 120000 ms, then every 120000 ms (two
     * minutes), to BackProcessReceiver with action "repeat_task".
     */
    public void scheduleRepeatingTask() {
        AlarmManager alarmMgr = (AlarmManager) this.app
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.app,
                BackProcessReceiver.class);
        intent.setAction("repeat_task");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.app, 0, intent, 0);
        // cancel matches an alarm whose PendingIntent equals this one (same receiver, action and
        // request code 0), so scheduling again keeps a single alarm.
        alarmMgr.cancel(pendingIntent);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 120000L, 120000L, pendingIntent);
    }

    /**
     * A call made while the flag is set is dropped, not queued.
     */
    public void runRepeatableTasks() {
        Logger.debug(">>>> start runRepeatableTasks");
        if (!repeatTaskRunning) {
            repeatTaskRunning = true;
            BackgroundExecutor.execute(new RepeatTaskRunner(this));
        }
        Logger.debug(">>>> end runRepeatableTasks");
    }

    /**
     * Returns the live list, not a copy; initInstalledGames can clear it and swap in another.
     */
    public List getInstalledGames() {
        return installedGames;
    }

    /**
     * Also live; initInstalledGames replaces it as a whole when games are found.
     */
    public Map getGamesByPackage() {
        return gamesByPackage;
    }

    /**
     * Returns null when the package wasn't listed; the change notice is sent in either case.
     */
    public InstalledGameInfo removeInstalledGame(String packageName) {
        InstalledGameInfo installedGame = (InstalledGameInfo) gamesByPackage.remove(packageName);
        if (installedGame != null) {
            installedGames.remove(installedGame);
        }
        BackProcMessenger.sendParcelable(EventType.NOTIFY_INSTALLED_GAME_CHANGED.ordinal(), null);
        return installedGame;
    }

    @Override
    public void onRequestFinished(Request request, Bundle bundle) {
        // Each case reads its own bundle keys; unknown types are ignored.
        switch (request.getRequestType()) {
            // Bundle holds the game package names as a JSON array string, plus an effective time.
            case 1301: {
                long effectiveTime = bundle.getLong(AppGameCheck.effectiveTimeKey);
                String pkgs = bundle
                        .getString(AppGameCheck.pkgNamesKey);
                // A null name list stamps nothing, so uploadInstalledPackages tries again on its
                // next run.
                if (pkgs != null) {
                    try {
                        JSONArray array = new JSONArray(pkgs);
                        // New game packages go into the DAO first so that the rescan keeps them,
                        // and then ids are requested for the rebuilt list.
                        if (array.length() > 0) {
                            app.getGamePackageDao(true).insertAll(
                                    array);
                            initInstalledGames();
                            requestPropertiesForInstalledGames();
                        }

                        // The effective time is stored only when positive, and the last update
                        // time is stamped for every parsed reply; together they gate the next
                        // uploadInstalledPackages.
                        if (effectiveTime > 0L) {
                            app.getPreferences()
                                    .edit()
                                    .putLong(
                                            "pref_key_pkgs_database_effective_time",
                                            effectiveTime).commit();
                        }

                        app.getPreferences()
                                .edit()
                                .putLong("pref_pkginfo_last_update_time",
                                        System.currentTimeMillis()).commit();
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }
                break;
            }
            // Bundle holds the per-package properties as a JSON object string and the update type,
            // which defaults to TYPE_NONE when absent.
            case 1401: {
                String gamePropertiesJsonCollection = bundle
                        .getString(GameIdForPkgRequest.gameIdInfosKey);
                int updateType = bundle.getInt(
                        GameIdForPkgRequest.updateTypeFieldKey,
                        GameIdForPkgRequest.TYPE_NONE);

                try {
                    JSONObject jsonCollection;
                    jsonCollection = new JSONObject(
                            gamePropertiesJsonCollection);

                    // An empty reply changes nothing, though the push service is still started
                    // from finally.
                    if (jsonCollection != null && jsonCollection.length() > 0) {
                        StringBuilder gameIdListBuffer = new StringBuilder(
                                "gamelist`");

                        JSONObject oldJsonCollection = new JSONObject(
                                app.getPreferences()
                                        .getString(
                                                "pref_game_id_info",
                                                "{}"));

                        // TYPE_NONE: the reply replaces the stored object entirely and both time
                        // keys are stamped, restarting both windows of collectGamesNeedingInfo.
                        if (updateType == GameIdForPkgRequest.TYPE_NONE) {
                            jsonCollection.put(
                                    absentGidsUpdateTimeKey,
                                    System.currentTimeMillis());
                            jsonCollection.put(
                                    existingGidsUpdateTimeKey,
                                    System.currentTimeMillis());
                        } else {
                            // Other types merge the reply over the stored entries; only TYPE_FULL
                            // restamps the absent-ids time, and the existing-ids time is kept.
                            for (Iterator keyIter = jsonCollection.keys(); keyIter.hasNext(); ) {
                                String key = (String) keyIter.next();
                                oldJsonCollection.put(key,
                                        jsonCollection.get(key));
                            }
                            if (updateType == GameIdForPkgRequest.TYPE_FULL) {
                                oldJsonCollection.put(
                                        absentGidsUpdateTimeKey,
                                        System.currentTimeMillis());
                            }
                            jsonCollection = oldJsonCollection;
                        }

                        // Each listed game with an entry takes its id and name; each known id is
                        // appended to the stat buffer as "id_" and also sent alone as
                        // "id,package", e.g. "12,com.foo".
                        ArrayList liveGames = installedGames;
                        for (int i = 0; i < liveGames.size(); i++) {
                            InstalledGameInfo installedGame = (InstalledGameInfo) liveGames
                                    .get(i);
                            if (jsonCollection.has(installedGame.packageName)) {
                                readStoredGameInfo(jsonCollection,
                                        installedGame);

                                if (installedGame.gameId != -1) {
                                    gameIdListBuffer.append(
                                            installedGame.gameId).append('_');
                                    BackProcMessenger.sendString(
                                            EventType.GAME_ID_FOR_INSTALLED_GAMES_LOADED
                                                    .ordinal(),
                                            installedGame.gameId + ","
                                                    + installedGame.packageName);
                                }
                            }
                        }

                        // The merged or replaced object is persisted, then the updated list and a
                        // change notice are sent and the game stat is recorded.
                        app.getPreferences()
                                .edit()
                                .putString("pref_game_id_info",
                                        jsonCollection.toString()).commit();
                        BackProcMessenger.sendParcelableList(EventType.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED
                                .ordinal(), installedGames);
                        BackProcMessenger.sendParcelable(EventType.NOTIFY_INSTALLED_GAME_CHANGED
                                .ordinal(), null);
                        recordInstalledGamesStat(gameIdListBuffer);

                        Logger
                                .debug(">>>> gamePropertiesJsonCollection: "
                                        + jsonCollection.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    startPushService();
                }
                break;
            }
            // Bundle holds a gift list as a JSON array string and a server time.
            case 1101: {
                String list = bundle.getString("list");
                long currTime = bundle.getLong("currTime");
                Logger.debug(">>>> GiftList: " + list);

                // The time is stored when positive, even if the list is missing or fails to parse;
                // UploadGameIdsTask sends it with the next gift request.
                if (currTime > 0L) {
                    app.getPreferences().edit()
                            .putLong("update_gift_info_last_time", currTime)
                            .commit();
                }

                if (list != null) {
                    try {
                        JSONArray giftArray = new JSONArray(list);
                        if (giftArray != null) {
                            // Re-keys the array by each item's gameId as a string, e.g. an item
                            // with gameId 12 goes under "12"; a later item with the same id
                            // overwrites the earlier one.
                            JSONObject giftsByGameId = new JSONObject();
                            for (int i = 0; i < giftArray.length(); i++) {
                                JSONObject obj = giftArray
                                        .getJSONObject(i);
                                giftsByGameId.put(
                                        new StringBuilder().append(
                                                obj.getInt("gameId"))
                                                .toString(), obj);
                            }
                            Logger.debug("GameInfoObject: "
                                    + giftsByGameId.toString());
                            // Only a non-empty result is stored and forwarded; an empty array
                            // leaves the previous gift info in place.
                            if (giftsByGameId.length() > 0) {
                                app.getPreferences()
                                        .edit()
                                        .putString("update_gift_info_list",
                                                giftsByGameId.toString()).commit();
                                BackProcMessenger
                                        .sendString(
                                                EventType.UPDATE_GAME_GIFT_INFO
                                                        .ordinal(),
                                                giftsByGameId.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Bundle holds game infos as a JSON object string; a reply that doesn't parse is
            // printed and dropped, leaving the stored info and its time untouched, so
            // requestGameInfo asks again after its interval.
            case 1001: {
                final String gameInfoStr = bundle.getString("gameInfos");
                Logger.debug(">>>> GameInfos: " + gameInfoStr);
                JSONObject gameInfoObject = null;
                try {
                    gameInfoObject = new JSONObject(gameInfoStr);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                if (gameInfoObject != null) {
                    // Both values go through one editor; each commit writes what has been put so
                    // far, so the info is saved before the time.
                    SharedPreferences.Editor editor = app
                            .getPreferences().edit();
                    editor.putString("pref_game_info",
                            gameInfoObject.toString()).commit();
                    editor.putLong(
                            "pref_game_info_last_update_time",
                            System.currentTimeMillis()).commit();
                    // Forwards the received string as it arrived.
                    BackProcMessenger.sendString(
                            EventType.UPDATE_GAME_INFO.ordinal(),
                            gameInfoStr);
                }
                break;
            }
            // Upgrade check result. Unparseable text clears the cache and writes the check time.
            // An object without "data" is taken as the upgradable list and stored with the check
            // time, and one with "data" clears the cache.
            case 1201: {
                final String gameUpdateInfos = bundle.getString("gameUpdateInfos");
                Logger.debug("result: " + gameUpdateInfos.toString());

                Logger.debug("GameInfoObject: "
                        + gameUpdateInfos.toString());

                JSONObject jobj = null;

                try {
                    jobj = new JSONObject(gameUpdateInfos);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                SharedPreferences.Editor editorPrefs = app
                        .getPreferences().edit();

                // Set only in the branch that stores a list, so the notifier runs only for a fresh
                // non-empty result; the static upgradableApps isn't updated here.
                JSONObject receivedUpgradableApps = null;
                if (null == jobj) {
                    editorPrefs.remove("pref_upgradable_apps");
                    editorPrefs
                            .putLong(
                                    "pref_upgradable_apps_last_check_time",
                                    System.currentTimeMillis());
                } else if (!jobj.has("data")) {
                    receivedUpgradableApps = jobj;
                    editorPrefs.putString("pref_upgradable_apps",
                            gameUpdateInfos);
                    editorPrefs.putLong("pref_upgradable_apps_last_check_time",
                            System.currentTimeMillis());
                } else {
                    // This branch leaves pref_upgradable_apps_last_check_time unchanged, so the
                    // 10-minute window in reportInstalledGames still uses the previous check time.
                    editorPrefs.remove("pref_upgradable_apps");
                }
                editorPrefs.commit();

                if (receivedUpgradableApps != null
                        && receivedUpgradableApps.length() > 0) {
                    this.app.getUpgradeNotifier()
                            .notifyUpgradableApps(receivedUpgradableApps);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Failures change no state: pref_pkginfo_last_update_time is stamped only on success, so
     * uploadInstalledPackages tries again on the next repeat run, while reportInstalledGames has
     * already stamped lastGameUploadTime when sending.
     */
    @Override
    public void onRequestError(Request request, Bundle data, int errorCode, int statusCode) {

    }
}
