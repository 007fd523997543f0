/*
 * Turns page requests into commands for the download service, each a Bundle sent through the
 * application's package handler with a message code. navigate parses the game JSON into
 * DownloadRecord objects, one for the apk and one per data package, and downloadGames runs
 * navigate over a list and reports each game to a ResultListener. pauseDownload and resumeDownload
 * address a download by game id and package name. send hands each message on and returns without
 * any answer.
 */
package cn.ixlenia.module.download;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.log.Logger;

/**
 * The pages' download commands, sent to the download service of the background process
 * (20001 start, 20002 pause, 20003 resume; see BackgroundMessageHandler).
 */
public final class PageNavigator {

    private PageNavigator() {
    }

    /**
     * Starts the download of a game: {@code {gameInfo:{key, base, pkg:{apk, data[]}}, ...stat}}.
     * The apk goes first, then each data package.
     */
    public static void navigate(JSONObject request, boolean addQueue) {
        // The opt lookups give null for missing keys, so a malformed request is logged and dropped
        // instead of throwing.
        JSONObject gameInfo = request.optJSONObject("gameInfo");
        if (gameInfo == null) {
            Logger.error("navigate: no gameInfo");
            return;
        }
        JSONObject base = gameInfo.optJSONObject("base");
        JSONObject pkg = gameInfo.optJSONObject("pkg");
        JSONObject apk = pkg == null ? null : pkg.optJSONObject("apk");
        if (base == null || apk == null) {
            Logger.error("navigate: no apk in " + gameInfo);
            return;
        }
        DownloadRecord record = toRecord(base, apk, 0);
        // Only the apk record carries the whole request as extraInfo; data records leave it unset.
        record.extraInfo = request.toString();
        // The apk follows the caller's addQueue, while each data package below is always sent with
        // add_queue true.
        start(record, addQueue);
        JSONArray data = pkg.optJSONArray("data");
        // A missing or empty data array adds nothing, and null entries are skipped.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                // Each data record starts from the same base and apk fields as the apk record,
                // with type 1, then takes its own url, size and path from the item; gameId and
                // pkgName stay those of the game.
                DownloadRecord dataRecord = toRecord(base, apk, 1);
                dataRecord.downloadUrl = item.optString("downloadUrl");
                dataRecord.fileLength = item.optLong("fileSize");
                dataRecord.filePath = item.optString("extractPath");
                start(dataRecord, true);
            }
        }
    }

    /** Starts each game's download, telling the listener (may be null) per game. */
    public static void downloadGames(List<JSONObject> games, ResultListener listener) {
        for (JSONObject game : games) {
            JSONObject gameInfo = game.optJSONObject("gameInfo");
            // Only gameInfo and pkg are checked here; success reports gameInfo, failure the whole
            // request object.
            if (gameInfo != null && gameInfo.optJSONObject("pkg") != null) {
                navigate(game, true);
                if (listener != null) {
                    listener.onSuccess(gameInfo);
                }
            } else if (listener != null) {
                listener.onFailure(game);
            }
        }
    }

    public static void pauseDownload(int gameId, String pkgName, boolean callbackJs) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_id", gameId);
        bundle.putString("pkg_name", pkgName);
        bundle.putBoolean("should_callback_js", callbackJs);
        bundle.putBoolean("download_error", false);
        bundle.putString("json_object", "{}");
        send(20002, bundle);
    }

    public static void resumeDownload(int gameId, String pkgName) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_id", gameId);
        bundle.putString("pkg_name", pkgName);
        bundle.putString("json_object", "{}");
        send(20003, bundle);
    }

    /** A download whose game got installed: its package file goes unless it is to be kept. */
    public static void handleInstalledRecord(DownloadRecord record, boolean keepPackage) {
        // Nothing is tried without a path; the log line appears only when delete returned true,
        // and a failed delete stays silent.
        if (!keepPackage && record.filePath != null && new File(record.filePath).delete()) {
            Logger.info("deleted installed package " + record.filePath);
        }
    }

    private static DownloadRecord toRecord(JSONObject base, JSONObject apk, int type) {
        DownloadRecord record = new DownloadRecord();
        // Absent keys fall back to 0 or an empty string, so a record is always returned.
        record.gameId = base.optInt("gameId");
        record.gameName = base.optString("gameName");
        record.iconUrl = base.optString("gameIcon");
        record.pkgName = apk.optString("pkgName");
        record.versionCode = apk.optInt("versionCode");
        record.versionName = apk.optString("versionName");
        record.downloadUrl = apk.optString("downloadUrl");
        record.fileLength = apk.optLong("fileSize");
        record.type = type;
        return record;
    }

    private static void start(DownloadRecord record, boolean addQueue) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("parcelable_val", record);
        bundle.putBoolean("add_queue", addQueue);
        send(20001, bundle);
    }

    private static void send(int code, Bundle bundle) {
        NineGameClientApplication.getInstance().getPackageHandler().sendMessage(code, bundle);
    }
}
