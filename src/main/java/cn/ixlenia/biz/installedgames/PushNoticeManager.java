/*
 * Keeps the device's list of followed games, reports it to the server, and turns the server's
 * answer into notifications, alarms and stored state. start stores the context and posts one JSON
 * entry per followed game (gameId plus a hasPkg flag). The reply, request type 3501, goes back
 * through the listener callbacks to handlePushMessage. That method runs the scene, event and apk
 * lists in that order and saves the server's next request time. The set of games already sent an
 * apk notice is kept in memory and mirrored to preferences as a comma-joined string. Follow and
 * unfollow calls update the DAO, the scheduler and a follow-state broadcast.
 */
package cn.ixlenia.biz.installedgames;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.installedgames.provider.InstalledGameProvider;
import cn.ixlenia.biz.sync.InterestedGameSyncImpl;
import cn.ixlenia.biz.sync.InterestedGameSyncListener;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.notification.NotificationBuilder;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.model.pojo.GameEvent;
import cn.ixlenia.model.pojo.InterestedGame;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNoticeManager implements cn.ixlenia.lib.datadroid.requestmanager.RequestListener {

    /**
     * Created lazily by getInstance; every caller shares this one object, including its context
     * field and notified-id set.
     */
    private static PushNoticeManager sInstance;

    /**
     * Stat source tags for push types 0 to 3. getSourceTag and the log methods write them as the
     * second backtick-separated field of each event string.
     */
    private static final String SOURCE_OPEN_BENEFIT = "lbfhxq_yd_tz";
    private static final String SOURCE_INTERESTED_GAME = "xqy_kc_gz_tz";
    private static final String SOURCE_SCENE = "xqy_lbfh_gz_tz";
    private static final String SOURCE_APK = "xqy_anb_gz_tz";

    /**
     * Fetched from DaoFactory on the first getGameDao call and reused after that; read it through
     * getGameDao, not directly.
     */
    private InterestedGameDao gameDao;

    /**
     * Receives single-id lists from notifyScheduleAdd and notifyScheduleRemove, so follows and
     * unfollows are forwarded to the sync layer.
     */
    private InterestedGameSyncListener scheduler = new InterestedGameSyncImpl();

    /**
     * Rebuilds the notified-id set from the string that syncApkNotifyList writes. A stored "5,9,"
     * splits to "5" and "9" because split drops trailing empty strings.
     */
    private PushNoticeManager() {
        String notifiedGames = NineGameClientApplication.getInstance().getPreferences().getString(
                "pre_key_apk_notified_list", "");
        // When nothing is stored yet the default is "", and splitting it yields one empty string,
        // which is added to the set.
        String[] parse = notifiedGames.split(",");
        for (String gameId : parse) {
            notifiedGameIds.add(gameId);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PushNoticeManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushNoticeManager();
        }
        return sInstance;
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only the interested-game post uses type 3501; results for any other request type are
        // ignored.
        switch (request.getRequestType()) {
            case 3501:
                handlePushMessage(resultData);
                break;
        }
    }

    @Override
    public void onRequestError(Request request, Bundle resultData, int errorCode, int otherErrorCode) {
        // Errors for type 3501 go to the same handler as successes, so whatever Bundle comes back
        // is parsed the same way. A Bundle without "data" produces no action.
        switch (request.getRequestType()) {
            case 3501:
                handlePushMessage(resultData);
                break;
        }
    }

    public void onStatusReset(int gameId, int status) {

    }

    public void onStatusChange(int gameId, int status) {

    }

    /**
     * Maps a push type to its source tag. Any type outside 0 to 3 returns null, and reportPause
     * and reportResume use that to skip logging.
     */
    public String getSourceTag(int type) {
        String sourceTag = null;
        switch (type) {
            case 0:
                sourceTag = SOURCE_OPEN_BENEFIT;
                break;
            case 1:
                sourceTag = SOURCE_INTERESTED_GAME;
                break;
            case 2:
                sourceTag = SOURCE_SCENE;
                break;
            case 3:
                sourceTag = SOURCE_APK;
                break;
        }
        return sourceTag;
    }

    public void logOpenClick(int type, int gameId) {
        // Only open clicks add a fourth field, the click time in milliseconds. Install and
        // enter-game events leave that field empty. A type outside 0 to 3 logs nothing.
        long time = System.currentTimeMillis();
        switch (type) {
            case 0:
                EventStatReporter.getInstance().count("btn_open`" + SOURCE_OPEN_BENEFIT + "`" + gameId + "`" + time);
                break;
            case 1:
                EventStatReporter.getInstance().count("btn_open`" + SOURCE_INTERESTED_GAME + "`" + gameId + "`" + time);
                break;
            case 2:
                EventStatReporter.getInstance().count("btn_open`" + SOURCE_SCENE + "`" + gameId + "`" + time);
                break;

            case 3:
                EventStatReporter.getInstance().count("btn_open`" + SOURCE_APK + "`" + gameId + "`" + time);
                break;
        }
    }

    /**
     * Writes "btn_install`tag`gameId`" for types 0 to 3; any other type matches no case and logs
     * nothing.
     */
    public void logInstallClick(int type, int gameId) {
        switch (type) {
            case 0:
                EventStatReporter.getInstance().count("btn_install`" + SOURCE_OPEN_BENEFIT + "`" + gameId + "`");
                break;
            case 1:
                EventStatReporter.getInstance().count("btn_install`" + SOURCE_INTERESTED_GAME + "`" + gameId + "`");
                break;
            case 2:
                EventStatReporter.getInstance().count("btn_install`" + SOURCE_SCENE + "`" + gameId + "`");
                break;

            case 3:
                EventStatReporter.getInstance().count("btn_install`" + SOURCE_APK + "`" + gameId + "`");
                break;
        }
    }

    /**
     * Writes "btn_entergame`tag`gameId`" for types 0 to 3; any other type logs nothing.
     */
    public void logEnterGameClick(int type, int gameId) {
        switch (type) {
            case 0:
                EventStatReporter.getInstance().count("btn_entergame`" + SOURCE_OPEN_BENEFIT + "`" + gameId + "`");
                break;
            case 1:
                EventStatReporter.getInstance().count("btn_entergame`" + SOURCE_INTERESTED_GAME + "`" + gameId + "`");
                break;
            case 2:
                EventStatReporter.getInstance().count("btn_entergame`" + SOURCE_SCENE + "`" + gameId + "`");
                break;

            case 3:
                EventStatReporter.getInstance().count("btn_entergame`" + SOURCE_APK + "`" + gameId + "`");
                break;
        }
    }

    /** Writes "btn_pause`tag`gameId`" for a push source type 0 to 3; other types log nothing. */
    public void reportPause(int type, int gameId) {
        String tag = getSourceTag(type);
        if (tag != null) {
            EventStatReporter.getInstance().count("btn_pause`" + tag + "`" + gameId + "`");
        }
    }

    /** Writes "btn_resume`tag`gameId`" for a push source type 0 to 3; other types log nothing. */
    public void reportResume(int type, int gameId) {
        String tag = getSourceTag(type);
        if (tag != null) {
            EventStatReporter.getInstance().count("btn_resume`" + tag + "`" + gameId + "`");
        }
    }

    /**
     * Asks the DAO whether a row exists for this gameId.
     */
    public boolean isInterestedGame(int gameId) {
        return getGameDao().isInterested(gameId);
    }

    /**
     * Never returns null: a null result from the DAO becomes an empty list, so callers can iterate
     * without checking.
     */
    public List getInterestedGames() {
        List<InterestedGame> games = getGameDao().getAll();
        if (games == null) {
            games = new ArrayList<InterestedGame>(0);
        }
        return games;
    }

    /**
     * Looks up the DAO once and caches it in the field, so every later call reuses the same
     * instance.
     */
    private InterestedGameDao getGameDao() {
        if (gameDao == null) {
            gameDao = DaoFactory.getDao(InterestedGameDao.class);
        }
        return gameDao;
    }

    /**
     * Returns null when there are no followed games, and postInterestedGames then sends nothing.
     * Otherwise it returns one {gameId, hasPkg} object per game.
     */
    private JSONArray buildInterestedGameState() {
        JSONArray interestedGames = null;
        final List<InterestedGame> games = getGameDao().getAll();
        if (games != null && games.size() > 0) {
            GameDao gameDao = DaoFactory.getDao(GameDao.class);
            InstalledGameProvider gameProvider = NineGameClientApplication
                    .getInstance().getInstalledGameProvider();
            interestedGames = new JSONArray();
            for (InterestedGame game : games) {
                JSONObject obj = new JSONObject();
                boolean hasApk = false;
                // Works through four checks and stops at the first that passes. First, a package
                // name that is not blank and not the text "null". Second, an earlier apk notice.
                // Third, a row in GameDao. Fourth, the installed-game provider. Example:
                // packageName "null" with id 7 in notifiedGameIds makes hasPkg 1 at the second
                // check.
                if (game.packageName != null && !"".equals(game.packageName.trim())
                        && !"null".equalsIgnoreCase(game.packageName.trim())) {
                    hasApk = true;
                }

                if (!hasApk) {
                    // Because processApkEvents adds ids to this set, a game that has been sent an
                    // apk notice is reported with hasPkg 1 from then on.
                    hasApk = notifiedGameIds.contains(String.valueOf(game.gameId));
                }

                if (!hasApk) {
                    hasApk = gameDao.contains(game.gameId);
                }

                if (!hasApk) {
                    hasApk = gameProvider.isInstalled(game.gameId);
                }

                // A JSONException here skips only this game; the rest are still added to the
                // array.
                try {
                    obj.put("gameId", game.gameId);
                    obj.put("hasPkg", hasApk ? 1 : 0);
                    interestedGames.put(obj);
                } catch (JSONException e) {
                    Logger.error("add gameId error in getInterestedGameLocalState,gameId:" + game.gameId
                            + " , e:" + e);
                }
            }
        }
        return interestedGames;
    }

    /**
     * Must run before any reply arrives, because handlePushMessage reads the context field set
     * here rather than receiving a context of its own.
     */
    private void postInterestedGames(Context context) {
        this.context = context;

        JSONArray json = buildInterestedGameState();
        if (json != null) {
            String imei = BusinessUtil.getDeviceIMEI(this.context);
            // A missing IMEI is sent as an empty string rather than null.
            if (imei == null) {
                imei = "";
            }
            try {
                NineGameClientApplication clientApp = NineGameClientApplication.getInstance();
                // Sets the login flag to 1 whenever an IMEI can be read and 0 otherwise; this is a
                // second lookup of the same IMEI.
                int userLogin = BusinessUtil.getDeviceIMEI(this.context) != null ? 1 : 0;
                // On the first post nothing is stored yet, so the current time is sent. After that
                // it is the reqTime that handlePushMessage saved from the previous reply.
                long last_time = clientApp.getPreferences()
                        .getLong(
                                "pre_key_last_post_interested_game_time",
                                System.currentTimeMillis());

                // Includes the app's own versionCode from the package manager. If any step here
                // throws, including that lookup, the catch prints the trace and no request is
                // sent.
                Request request = ApiUrls.buildInterestedGameRequest(json.toString(), userLogin, last_time, imei,
                        Build.MODEL, this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode,
                        NetworkMonitor.getNetworkType());
                // Passes this object as the listener, so the reply comes back to onRequestFinished
                // or onRequestError.
                clientApp.getRequestManager().execute(request, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores a null Bundle and an empty or missing "data" string. In those cases the stored
     * reqTime is also left unchanged.
     */
    private void handlePushMessage(Bundle resultData) {
        if (resultData != null) {
            try {
                String resultStr = resultData.getString("data");

                if (!TextUtils.isEmpty(resultStr)) {
                    JSONObject resultJson = new JSONObject(resultStr);
                    Logger.info("vest : not install ninegame client, push gift info");
                    // Each process method catches its own JSONException. A reply without
                    // "sceneList" therefore skips scene handling but still reaches the event and
                    // apk lists.
                    processSceneEvents(context, resultJson);

                    Logger.info("vest : not install ninegame client, add open test alarm");
                    processGameEvents(context, resultJson);

                    // Apk notices are shown only when the app is not in vest mode; scene and event
                    // handling run in both modes.
                    if (!VestMode.isVest()) {
                        Logger.info("vest : not install ninegame client, not vest status, push apk info");
                        processApkEvents(context, resultJson);
                    }

                    // Saved after all three lists have been processed, and postInterestedGames
                    // sends it as last_time on the next post. It is written even when none of the
                    // lists were present.
                    long nextReqTime = JsonUtil.getLong(resultJson, "reqTime");
                    SharedPreferences.Editor edit = NineGameClientApplication.getInstance().getPreferences().edit();
                    edit.putLong("pre_key_last_post_interested_game_time",
                            nextReqTime);
                    edit.commit();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on this instance, but only the building and sending of the post happen inside
     * the lock. The reply is handled later through the listener.
     */
    public synchronized void start(Context context) {
        postInterestedGames(context);
    }

    private void processSceneEvents(Context context, JSONObject resultJson) {
        try {
            // getJSONArray throws when the key is missing, so the null check is not what stops a
            // missing list; the catch below ends the loop.
            JSONArray sceneArray = resultJson.getJSONArray("sceneList");
            if (sceneArray != null) {
                int cnt = sceneArray.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject json = sceneArray.getJSONObject(i);
                    if (json != null) {
                        long sceneId = -1;
                        if (json.has("sceneId")) {
                            sceneId = JsonUtil.getLong(json, "sceneId");
                        }
                        int gameId = -1;
                        if (json.has("gameId")) {
                            gameId = json.getInt("gameId");
                        }

                        // The daily count is taken as soon as a gameId is present, before sceneId
                        // is checked. An entry with a gameId but no sceneId still uses up one of
                        // that game's two daily slots.
                        int alreadyCount = -1;
                        if (gameId != -1) {
                            alreadyCount = incrementSceneCount(gameId);
                        }

                        // The notification is shown only when the daily limit has not been reached
                        // and both ids were present; alreadyCount is then 1 or 2.
                        if (alreadyCount != -1 && gameId != -1 && sceneId != -1) {
                            String msgTitle = "";
                            String msgContent = "";
                            if (json.has("msg1")) {
                                msgTitle = json.getString("msg1");
                            }
                            if (json.has("msg2")) {
                                msgContent = json.getString("msg2");
                            }

                            EventStatReporter.getInstance().count("noti_receive`gz_lbfh`" + sceneId + "`");

                            String url = "/gift/detail.html?pagetype=game_article&sceneId=" + sceneId + "&gameId="
                                    + gameId;
                            // Uses the day's count as the index, so two scenes on one day get
                            // different ids. For gameId 123 they are 2012321 and 2012322. On the
                            // next day the counter restarts and the ids repeat, so a notification
                            // still shown is replaced.
                            int notifyId = buildNotificationId(gameId, 2, alreadyCount);
                            showNotification(
                                    notifyId,
                                    NotificationBuilder.build(context, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, url,
                                            msgTitle, msgContent, notifyId, notifyId,
                                            2, sceneId, gameId));
                            // Stores msg2 as the followed game's summary, so the list shows the
                            // latest notice text.
                            updateGameSummary(gameId, msgContent);

                            EventStatReporter.getInstance().count("noti_display`gz_lbfh`" + sceneId + "`");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("process scene events failed : " + e);
        }
    }

    /**
     * The number of scene notifications allowed per game per day; incrementSceneCount compares the
     * stored count against it.
     */
    private static final int DEFAULT_SCENE_LIMIT_COUNT_PER_DAY = 2;

    /**
     * Set by postInterestedGames and read when the reply is handled; it stays null until start has
     * run once.
     */
    private Context context;

    /**
     * Counts today's scene notifications for the game; returns -1 once the daily limit is reached.
     */
    private int incrementSceneCount(int gameId) {
        int alreadyCount = 0;
        int maxCountPerDay = DEFAULT_SCENE_LIMIT_COUNT_PER_DAY;

        NineGameClientApplication application = NineGameClientApplication
                .getInstance();
        String lastCountStr = application
                .getPreferences().getString("pre_key_scene_limit_count_" + gameId,
                        "");
        // The stored value has the form "<date>_<count>". The comparison below treats the first
        // six characters as the date and reads the count from index 7 on.
        String dateStr = JsonUtil.formatDate(System.currentTimeMillis());

        // today already push 2 times
        if ((dateStr + "_" + maxCountPerDay).equals(lastCountStr)) {
            Logger.debug("it " + maxCountPerDay + " times now ,gameId:" + gameId);
            alreadyCount = -1;
        } else {
            // Carries the count over only when the stored date is today. An empty value or an
            // earlier date starts again from 0. Example: a stored "D_1" with today's date D gives
            // 1, saves "D_2" and returns 2. The next call matches "D_2" and returns -1.
            if (!"".equals(lastCountStr) && dateStr.equals(lastCountStr.substring(0, 6))) {
                alreadyCount = Integer.parseInt(lastCountStr.substring(7));
            }
            // The incremented count is saved before this method returns, so a notice counts
            // against the limit even if showing it fails later.
            application.getPreferences().edit()
                    .putString("pre_key_scene_limit_count_" + gameId,
                            (dateStr + "_" + (alreadyCount + 1)))
                    .commit();

            // The returned value matches the saved count: 1 for the first scene of the day and 2
            // for the second.
            alreadyCount++;
            Logger.debug("could process this event , now alreadyCount is : " + alreadyCount);
        }
        return alreadyCount;
    }

    /**
     * Schedules alarms instead of showing notifications. An entry is used only when eventId,
     * gameId and beginTime are all present; entries missing any of them are logged and skipped.
     */
    private void processGameEvents(Context context, JSONObject resultJson) {
        try {
            JSONArray array = resultJson.getJSONArray("eventList");
            if (array != null) {
                final int N = array.length();
                for (int i = 0; i < N; i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        long eventId = -1;
                        if (json.has("eventId")) {
                            eventId = JsonUtil.getLong(json, "eventId");
                        }

                        int gameId = -1;
                        if (json.has("gameId")) {
                            gameId = json.getInt("gameId");
                        }
                        long beginTime = -1;
                        if (json.has("beginTime")) {
                            beginTime = JsonUtil.getLong(json, "beginTime");
                        }

                        String title = null;
                        if (json.has("msg1")) {
                            title = json.getString("msg1");
                        }

                        String content = null;
                        if (json.has("msg2")) {
                            content = json.getString("msg2");
                        }

                        Logger.debug("processGameEvents evenId:" + eventId + " , gameId:" + gameId
                                + " , beginTime:" + beginTime);
                        if (eventId != -1 && gameId != -1 && beginTime != -1) {
                            EventStatReporter.getInstance().count("noti_receive`gz_kc`" + eventId + "`");

                            // Both alarm checks use this single timestamp, so they decide from the
                            // same moment.
                            long now = System.currentTimeMillis();
                            GameEvent event = new GameEvent();

                            // The event object is reused by the block below, which overwrites
                            // alarmType and time. Since oneHourBefore < beginTime, reaching
                            // that block means this one also ran, so url, title and ids are always
                            // set there.
                            if (now < beginTime) {
                                event.url = "/game/detail.html?pagetype=game_detail&gameId=" + gameId;
                                event.title = title;
                                event.body = content;

                                event.gameId = gameId;
                                event.targetId = eventId;
                                event.alarmType = 1;
                                event.status = 0;
                                event.time = beginTime;

                                ContentValues values = new ContentValues();
                                values.put("title", title);
                                values.put("content", content);

                                values.put("get_gift_time", beginTime);

                                NotificationBuilder.addAlarm(context, values, event);
                            }

                            // 1 hours
                            long ONE_HOUR_MILLIS = 1 * 60 * 60 * 1000L;

                            // add open test alarm 1 hours in advance
                            long oneHourBefore = beginTime - ONE_HOUR_MILLIS;
                            // ONE_HOUR_MILLIS is 3,600,000. Example: with beginTime 90 minutes
                            // away, both the start alarm (type 1) and this early alarm (type 4)
                            // are added. With beginTime 30 minutes away, only the start alarm is
                            // added.
                            if (now < oneHourBefore) {
                                event.alarmType = 4;
                                event.time = oneHourBefore;

                                ContentValues values = new ContentValues();
                                values.put("title", title);
                                values.put("content", content);

                                values.put("get_gift_time", oneHourBefore);

                                NotificationBuilder.addAlarm(context, values, event);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("processGameEvents failed : " + e);
        }
    }

    /**
     * Handles the apk list, which handlePushMessage runs only outside vest mode. An entry needs
     * only a gameId; a missing msg1 or msg2 falls back to an empty string.
     */
    private void processApkEvents(Context context, JSONObject resultJson) {
        try {
            JSONArray apkArray = resultJson.getJSONArray("apkList");
            if (apkArray != null) {
                int cnt = apkArray.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject json = apkArray.getJSONObject(i);
                    if (json != null) {
                        int gameId = -1;
                        if (json.has("gameId")) {
                            gameId = json.getInt("gameId");
                        }
                        String msgTitle = "";
                        if (json.has("msg1")) {
                            msgTitle = json.getString("msg1");
                        }

                        String msgContent = "";
                        if (json.has("msg2")) {
                            msgContent = json.getString("msg2");
                        }

                        if (gameId != -1) {
                            EventStatReporter.getInstance().count("noti_receive`gz_azb`" + gameId + "`");

                            String url = "/game/detail.html?pagetype=game_detail&gameId=" + gameId;
                            // Index 0 gives each game a single fixed apk id. For gameId 123 it is
                            // 2000000 + 12300 + 30 = 2012330, so a new apk notice replaces an
                            // older one.
                            int notifyId = buildNotificationId(gameId, 3, 0);
                            showNotification(notifyId
                                            , NotificationBuilder.build(context, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, url,
                                            msgTitle, msgContent, notifyId, notifyId,
                                            3, -1L, gameId));
                            updateGameSummary(gameId, msgContent);
                            // Recording the id makes the next post report hasPkg 1 for this game,
                            // even if it has no package name or installed copy.
                            markApkNotified(gameId);

                            EventStatReporter.getInstance().count("noti_display`gz_azb`" + gameId + "`");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("processApkEvents failed : " + e);
        }
    }

    /**
     * Saves the whole set to preferences after each addition, so an id is stored as soon as its
     * notice is shown.
     */
    private void markApkNotified(int gameId) {
        notifiedGameIds.add(String.valueOf(gameId));
        syncApkNotifyList();

    }

    /**
     * Writes every id followed by a comma; for example {"5","9"} becomes "5,9," in HashSet
     * iteration order. The constructor reads this format back.
     */
    private void syncApkNotifyList() {
        StringBuilder builder = new StringBuilder();
        for (String gameId : notifiedGameIds) {
            builder.append(gameId).append(",");
        }
        String result = builder.toString();
        Logger.debug("syncApkNotifyListToPref : " + result);

        SharedPreferences.Editor edit = NineGameClientApplication.getInstance().getPreferences().edit();
        edit.putString("pre_key_apk_notified_list", result);
        edit.commit();
    }

    /**
     * Ids are kept as strings so they match the split preference value directly;
     * buildInterestedGameState checks it with String.valueOf(gameId).
     */
    private HashSet<String> notifiedGameIds = new HashSet<String>();

    /**
     * Posting with an id that is already shown replaces that notification, which the fixed apk ids
     * rely on.
     */
    private void showNotification(int notifyId, Notification notification) {
        NotificationManager notificationManager = NineGameClientApplication
                .getInstance().getNotificationManager();
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Updates only the summary column of the followed game's row; a gameId with no row changes
     * nothing.
     */
    public void updateGameSummary(int gameId, String msgContent) {
        InterestedGameDao gameDao = getGameDao();
        ContentValues value = new ContentValues();
        value.put("summary", msgContent);
        gameDao.updateByGameId(value, gameId);
    }

    // id layout: 2000000 + gameId * 100 + type * 10 + index
    private int buildNotificationId(int gameId, int type, int index) {
        // Assumes type and index are single digits. Example: gameId 45, type 2, index 1 gives
        // 2000000 + 4500 + 20 + 1 = 2004521. A gameId above about 21,454,836 takes gameId * 100
        // past the int range, and the result wraps around.
        return (2000000 + gameId * 100 + type * 10 + index);
    }

    /**
     * Returns the insert result as an int; the existing comment covers the -1 cases.
     */
    public int addInterestedGame(InterestedGame interestedGame, boolean needSendRequest) {
        int gameId = -1;
        if (interestedGame != null) {
            InterestedGameDao gameDao = getGameDao();
            InterestedGame game = gameDao.getByGameId(interestedGame.gameId);
            if (game == null) {
                // The value returned is what insert returns (the row id). It is -1 when the game
                // was already followed or the argument is null.
                gameId = (int) gameDao.insert(interestedGame);
                // The scheduler is told about the game only after a successful insert, so a game
                // that was already followed is not added to it twice.
                if (gameId >= 0) {
                    notifyScheduleAdd(interestedGame.gameId);
                }
                Logger.debug("add to interested game table complete!");
            } else {
                Logger.error("already has this game in interested game table:" + interestedGame.gameId);
            }

            // The broadcast goes out whenever it is requested, even if the game was already
            // followed and nothing was inserted.
            if (needSendRequest) {
                // broadcast the new follow state
                JSONObject dataJson = buildFollowStateJson(interestedGame.gameId, interestedGame.packageName, true);
                NineGameClientApplication.getInstance().getMessageCenter().send(EventType.FOLLOW_STATE_CHANGE, dataJson, 3);
            }
        }

        return gameId;
    }

    /**
     * Builds the payload for FOLLOW_STATE_CHANGE. A JSONException is swallowed, so a partly filled
     * object may be returned.
     */
    public static JSONObject buildFollowStateJson(int gameId, String pkgName, boolean state) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("gameId", gameId);
            // With Android's JSONObject, putting a null value removes the key, so a null pkgName
            // leaves "pkgName" out of the payload.
            dataJson.put("pkgName", pkgName);
            dataJson.put("state", state);
        } catch (JSONException e) {

        }
        return dataJson;
    }

    /**
     * Deletes the row and, when one was removed, notifies the scheduler. Returns the number of
     * rows deleted.
     */
    public int removeInterestedGame(int gameId) {
        return deleteGame(gameId, true);
    }

    /**
     * Goes through getInstance(), the same singleton, and cancels the game's type 1 alarm. Returns
     * true only if a row was actually deleted.
     */
    public boolean unfollowGame(Context context, int gameId, String pkgName, boolean needSendRequest) {
        int deleted = getInstance().removeInterestedGame(gameId);
        // Cancels the alarm and sends the broadcast even when no row was deleted.
        NotificationBuilder.cancelAlarm(context, gameId, 1);

        if (needSendRequest) {
            // broadcast the new follow state
            JSONObject dataJson = buildFollowStateJson(gameId, pkgName, false);
            NineGameClientApplication.getInstance().getMessageCenter().send(EventType.FOLLOW_STATE_CHANGE, dataJson, 3);
        }

        return deleted > 0;
    }

    /**
     * The scheduler is notified only when isSync is true and at least one row was removed;
     * deleting a game that is not followed changes nothing beyond the DAO call.
     */
    private int deleteGame(int gameId, boolean isSync) {
        InterestedGameDao gameDao = getGameDao();
        int result = gameDao.deleteByGameId(gameId);
        if (result > 0 && isSync) {
            notifyScheduleRemove(gameId);
        }
        return result;
    }

    /**
     * Wraps the single id in a one-element list, which is the form the sync listener accepts for
     * deletions.
     */
    private void notifyScheduleRemove(int gameId) {
        if (scheduler != null) {
            List<Integer> interestedGameIds = new ArrayList<Integer>(1);
            interestedGameIds.add(gameId);
            scheduler.deleteInterestedGames(interestedGameIds);
        }
    }

    /**
     * Wraps the single id in a one-element list for insertInterestedGames, the counterpart of
     * notifyScheduleRemove.
     */
    private void notifyScheduleAdd(int gameId) {
        if (scheduler != null) {
            List<Integer> interestedGameIds = new ArrayList<Integer>(1);
            interestedGameIds.add(gameId);
            scheduler.insertInterestedGames(interestedGameIds);
        }
    }
}
