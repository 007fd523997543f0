/*
 * A background service that fetches push messages from the server, stores them and either shows
 * them as notifications, schedules them for later, or marks them expired. onCreate sets up three
 * repeating alarms, listens for flex-parameter changes and package add/remove broadcasts; each
 * started intent with an action is run off the main thread by a PushActionTask.
 * requestNotifications posts the installed-app list, and onRequestFinished sorts the returned
 * messages by msgId, saves them through PushMessageDao and passes them to resolveDisplayTime. That
 * method either shows a message now through dispatchMessage and showNotification (state 1), sets a
 * one-shot alarm (state 0), or stores state 2 once its window has passed. processPendingMessages
 * runs the same decision again for every stored state-0 message.
 */
package cn.ixlenia.system.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.notification.NotificationBuilder;
import cn.ixlenia.biz.quickdown.QuickDownloadServer;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.biz.util.PackageUtil;
import cn.ixlenia.biz.util.PreferenceUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.PushMessageDao;
import cn.ixlenia.model.pojo.PushMessage;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.flex.FlexParams;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.system.receiver.NotificationsReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started-only service that is also the listener for the notification-list request and for
 * event-center events.
 */
@SuppressLint("SimpleDateFormat")
public class NotificationsPushService extends Service implements cn.ixlenia.lib.datadroid.requestmanager.RequestListener, DownloadEventListener {

    NineGameClientApplication app;
    PushMessageDao messageDao;
    NetworkInfo networkInfo;

    /**
     * Wall-clock time of the last parsed notification-list response, kept in preferences under
     * "notifications_push_last_time" so it survives restarts.
     */
    long lastPushTime;
    /**
     * Default interval from resources, used by getAlarmInterval for the push alarm and for unknown
     * actions.
     */
    long pushInterval;

    /**
     * Two notification ids used in rotation by showNotification, so at most two messages without a
     * saved id stay visible at once; the head is used, then moved to the tail.
     */
    private List notifyIds = new ArrayList(Arrays.asList(
            1008611,
            1008612)
    );

    /**
     * Caches one PendingIntent per alarm action so startCheckTimeAlarm cancels exactly the alarm
     * it set before.
     */
    private HashMap pendingIntents = new HashMap(3);

    /**
     * msgId to notification id map, read from preferences once in onCreate; showNotification
     * reuses an id found here so a repeated msgId replaces its earlier notification.
     */
    private JSONObject notifyIdMap;

    /**
     * Holds the installed-package result from the request until its response: index 0 feeds the
     * post body, and the hash of index 1 is saved after the response.
     */
    private String[] appList = null;

    private PushAlarmHelper alarmHelper;

    private NotificationsReceiver receiver;

    private QuickDownloadServer quickDownloadServer;

    /**
     * Refreshed from "pref_receive_notifications" on each start command; when false,
     * showNotification returns before notifying, updating the message state or counting stats.
     */
    private boolean receiveEnabled = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.app = (NineGameClientApplication) getApplication();

        // Started here and stopped in onDestroy.
        this.alarmHelper = new PushAlarmHelper(this);
        this.alarmHelper.start();

        // The quick download server runs only when VestMode.isVestRestricted(7) is true, and
        // onDestroy checks the same condition before stopping it.
        if (VestMode.isVestRestricted(7)) {
            this.quickDownloadServer = new QuickDownloadServer(this);
            this.quickDownloadServer.start();
        }

        this.messageDao = DaoFactory.getDao(PushMessageDao.class);
        this.networkInfo = NetworkMonitor.getNetworkType();

        this.lastPushTime = this.app.getPreferences().getLong("notifications_push_last_time", 0);
        Logger.debug("notify===setAlarm");
        // pushInterval must be set before the alarms below, because getAlarmInterval falls back to
        // it.
        pushInterval = getResources().getInteger(R.integer.notifications_interval);
        // Each action gets its own repeating alarm and interval; the broadcasts come back as start
        // commands with that action.
        startCheckTimeAlarm(app,"cn.ixlenia.notifications.push",getAlarmInterval("cn.ixlenia.notifications.push"));
        startCheckTimeAlarm(app,"cn.ixlenia.notifications.checkNetGameGiftTime",getAlarmInterval("cn.ixlenia.notifications.checkNetGameGiftTime"));
        startCheckTimeAlarm(app, "cn.ixlenia.notifications.showNetGameNotification", getAlarmInterval("cn.ixlenia.notifications.showNetGameNotification"));
        // Lets onEvent reschedule the gift and game alarms when their interval parameters change.
        this.app.getEventCenter().register(EventType.FLEX_PARAM_CHANGES, this);
        this.notifyIdMap = PreferenceUtil.loadJson("notifications_msgid_mate_notifyid");

        this.receiver = new NotificationsReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package add/remove broadcasts carry a package: URI, so the filter needs this scheme to
        // match them.
        filter.addDataScheme("package");
        registerReceiver(this.receiver, filter);

        // On API 17 and lower the service runs in the foreground with a bare Notification, using
        // the class hash code as its id.
        if (Build.VERSION.SDK_INT <= 17) {
            startForeground(NotificationsPushService.class.hashCode(), new Notification());
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations and starts made in onCreate.
        unregisterReceiver(this.receiver);
        this.app.getEventCenter().unregister(this);
        this.alarmHelper.stop();

        if (VestMode.isVestRestricted(7) && this.quickDownloadServer != null) {
            this.quickDownloadServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, and intents without an
        // action are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Logger.debug("notify===onStartCommand=" + action);
                // Read before the task is queued so a notification shown by this command uses the
                // current setting.
                this.receiveEnabled = this.app.getPreferences().getBoolean("pref_receive_notifications", true);
                BackgroundExecutor.execute(new PushActionTask(this, intent, action));
            }
        }

        // Asks the system to recreate the service if it is killed, so the alarms and receivers get
        // set up again.
        return START_STICKY;
    }

    /**
     * Turns the installed-app JSON object into an array of its values, dropping the keys; for
     * example {"a":{..},"b":{..}} becomes applist "[{..},{..}]", stored as a string, not a nested
     * array. If the input does not parse, an empty object is returned.
     */
    private JSONObject buildPostBody(String oldList) {

        JSONObject bodyPara = new JSONObject();
        try {
            JSONObject oldObjList = new JSONObject(oldList);
            JSONArray newJsArr = new JSONArray();
            Iterator keys = oldObjList.keys();
            while (keys.hasNext()) {
                String next = (String) keys.next();
                newJsArr.put(oldObjList.get(next));
            }
            bodyPara = new JSONObject();
            bodyPara.put("ucid", "");
            bodyPara.put("lasttime", BusinessUtil.getClientStartUpLastTime());
            bodyPara.put("applist", newJsArr.toString());
            bodyPara.put("netenv", NetworkMonitor.getNetworkType().getNetEnv());

            // inittime is sent only while getInitTime finds it still valid, that is non-zero.
            long initTime = getInitTime();
            if (initTime != 0) {
                bodyPara.put("inittime", initTime);
            }
            Logger.debug("notifyList_body_para=" + bodyPara.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bodyPara;
    }

    /**
     * Returns the stored init time only while the current time is before "pref_init_time_valida";
     * when either key is missing (0), it is past the deadline, or reading fails, it returns 0.
     */
    private long getInitTime() {
        try {
            SharedPreferences preferences = this.app.getPreferences();
            long initTime = preferences.getLong("pref_init_time", 0);
            long validaTime = preferences.getLong("pref_init_time_valida", 0);
            if (System.currentTimeMillis() < validaTime) {
                return initTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Does nothing when the package list is null; otherwise counts a backtick-separated request
     * stat (time, client id, network) and posts the request with this service as listener, so the
     * reply goes to onRequestFinished.
     */
    final void requestNotifications() {
        Logger.debug("start getNotificationsPost");
        appList = PackageUtil.getInstalledPackageList();
        if (appList != null) {
            JSONObject bodyPara = buildPostBody(appList[0]);
            String stat = String.format("msg_request`%s`%s`%s", JsonUtil.formatTime(System.currentTimeMillis()), this.app.getClientId(), NetworkMonitor.getNetworkType().getNetEnv());
            EventStatReporter.getInstance().count(stat);
            Logger.debug(">>>> stat: " + stat);
            NineGameClientApplication.getInstance().getRequestManager().execute(ApiUrls.createNotificationListRequest(bodyPara.toString()), this);
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle data) {
        // Only request type 1601 is handled; any other type is ignored.
        switch (request.getRequestType()) {
            case 1601:
                String result = data.get("notification_list").toString();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject != null) {
                        Logger.debug(">>>> response: " + jsonObject.toString());
                        // Messages are handled only when "total" exists and is non-zero, but the
                        // last-push time below is updated for any response that parses.
                        if (jsonObject.has("total") && jsonObject.getInt("total") != 0) {
                            JSONArray msgList = jsonObject.getJSONArray("noticelist");
                            sortByMsgId(msgList);
                            handleMessages(msgList);
                        }
                        this.lastPushTime = System.currentTimeMillis();
                        this.app.getPreferences().edit().putLong("notifications_push_last_time", this.lastPushTime).commit();

                        // Saves the hash code of the app-list string and clears appList, but only
                        // when index 1 is non-empty.
                        if (appList != null && !TextUtils.isEmpty(appList[1])) {
                            this.app.getPreferences().edit().putInt("pre_key_app_list_hashcode", appList[1].hashCode()).commit();
                            appList = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every 1601 response, even when parsing failed; handleMessages has
                // already read this flag to choose the preference key for the msg ids.
                this.app.getPreferences().edit().putBoolean("notifications_push_network_state", false).commit();
                break;
        }
    }

    /**
     * Sorts in place by ascending msgId: for each i, every later entry with a smaller msgId is
     * swapped into i and becomes the new value to compare. Example [5,3,4]: i=0 swaps 3 in giving
     * [3,5,4]; i=1 swaps 4 in giving [3,4,5]. An entry without msgId throws JSONException to
     * onRequestFinished, which skips all handling.
     */
    private static void sortByMsgId(JSONArray msgList) throws JSONException {
        for (int i = 0; i < msgList.length(); i++) {
            int msgId = msgList.getJSONObject(i).getInt("msgId");
            for (int j = i + 1; j < msgList.length(); j++) {
                if (msgId > msgList.getJSONObject(j).getInt("msgId")) {
                    JSONObject temp = msgList.getJSONObject(j);
                    msgList.put(j, msgList.getJSONObject(i));
                    msgList.put(i, temp);
                    msgId = temp.getInt("msgId");
                }
            }
            Logger.debug("noticelist>>>" + "数据啊" + ">>" + msgList.toString());
        }
    }

    /**
     * For each message, builds a state-0 PushMessage, inserts it or updates it by msgId and counts
     * a receive stat. It resolves display timing now only when the game manager is not installed
     * and vest mode is off; otherwise the message stays stored as state 0. An exception on any
     * entry stops the loop, and the id map is then not saved.
     */
    private void handleMessages(JSONArray msgList) {
        long currentTime = new Date().getTime();
        try {
            boolean isNetBasedPush = this.app.getPreferences().getBoolean("notifications_push_network_state", false);
            Map msgIdMap = new HashMap();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            for (int i = 0; i < msgList.length(); i++) {
                JSONObject msgObject = msgList.getJSONObject(i);
                int msgId = msgObject.getInt("msgId");
                int typeId = msgObject.getInt("typeId");
                String title = msgObject.getString("title");
                String summary = msgObject.getString("summary");
                long displayTime = msgObject.getLong("displayTime");
                String targetLocation = msgObject.getString("targetLocation");
                // The valid window and show times stay 0 and "" unless both validStartTime and
                // validEndTime are present; a missing title, summary, displayTime or
                // targetLocation throws.
                long validStartTime = 0;
                long validEndTime = 0;
                String showStartTime = "";
                String showEndTime = "";
                if (msgObject.has("validStartTime") && msgObject.has("validEndTime")) {
                    validStartTime = msgObject.getLong("validStartTime");
                    validEndTime = msgObject.getLong("validEndTime");
                    showStartTime = msgObject.getString("showStartTime");
                    showEndTime = msgObject.getString("showEndTime");
                }

                PushMessage message = new PushMessage(msgId, typeId, title, summary, displayTime, targetLocation, 0,
                        validStartTime, validEndTime, showStartTime, showEndTime);
                PushMessage existMessage = messageDao.getMessage(msgId);
                // Every id in one batch gets the same timestamp, saved under the network key or
                // the normal key depending on the flag read above.
                msgIdMap.put(String.valueOf(message.msgId), timeStamp);

                if (existMessage != null) {
                    messageDao.updateMessage(message);
                } else {
                    messageDao.insertMessage(message);
                }

                EventStatReporter.getInstance().count("msg_receive`" + message.msgId + "`" + message.typeId + "`");

                if (!VestMode.isGameManagerInstalled() && !VestMode.isVest()) {
                    Logger.info("vest : not install 9game and not vest status, show normal notification immediately.......");
                    // resolveDisplayTime changes the state of this same object and may show it or
                    // set an alarm.
                    message = resolveDisplayTime(message, currentTime);
                } else {
                    Logger.info("vest : install 9game or vest status, do not show normal notification immediately.......");
                }
                Logger.debug("msg_receive`" +
                        message.msgId + '`' +
                        message.typeId + '`');
            }

            if (isNetBasedPush) PreferenceUtil.saveMap(msgIdMap, "notifications_push_network_ids");
            else PreferenceUtil.saveMap(msgIdMap, "notifications_push_normal_ids");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestError(Request request, Bundle resultData, int errorType, int statusCode) {
    }

    /**
     * Chooses a time within today's show window. Before the start time, it sets an alarm at the
     * start plus a JsonUtil.random offset bounded by 10 minutes, or by the time left to
     * validEndTime if that is shorter. In the first 10 minutes after the start, it draws an offset
     * and shows now if the drawn time has passed, else sets an alarm. Before the end time, it
     * shows now. After the end, it tries the same offset from tomorrow's start, or stores state 2
     * when tomorrow's start is not before validEndTime.
     */
    private void decideDisplayTime(PushMessage item,Long currentTime, long msgTodayZeroReference, long msgShowStartTimeReference, long msgShowEndTimeReference) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        boolean isCurrentTimeLargerThanStartTime = currentTime >= msgShowStartTimeReference;
        boolean isWithinTenMinutesAfterStartTime = currentTime <= msgShowStartTimeReference + 10 * 60 * 1000;
        boolean isCurrentTimeBeforeDisplayEndTime = currentTime < msgShowEndTimeReference;

        if (isCurrentTimeLargerThanStartTime == false) { // 如果小于显示时间，提前到开始时间的前10分钟内，随机时间
            long random = 10 * 60 * 1000;
            // Example: start 20:00 and validEndTime 20:05, so 20:10 would overshoot and the bound
            // becomes 5 minutes.
            random = JsonUtil.random((int) (random + msgShowStartTimeReference > item.validEndTime ? item.validEndTime - msgShowStartTimeReference : random)).intValue() + msgShowStartTimeReference;
            Logger.debug("还没到今天显示时间random====sdf=" + sdf.format(random) + "     ,  " + item.msgId);
            scheduleAlarm(this, item.msgId, random);
            item.state = 0;
        } else if (isWithinTenMinutesAfterStartTime) {
            long random = JsonUtil.random(10 * 60 * 1000).intValue() + msgShowStartTimeReference;
            if (currentTime > random) {
                Logger.debug("大于今天的显示时间且处于前十分钟,随机出来的时间已经过了当前时间random====sdf=" + sdf.format(random) + "     ,  " + item.msgId);
                dispatchMessage(item);
                item.state = 1;
            } else {
                Logger.debug("大于今天的显示时间且处于前十分钟random====sdf=" + sdf.format(random) + "     ,  " + item.msgId);
                scheduleAlarm(this, item.msgId, random);
                item.state = 0;
            }
        } else if (isCurrentTimeBeforeDisplayEndTime) {
            Logger.debug("如果当前时间大于显示时间后的十分钟，并且小于显示结束时间random====sdf=     ,  " + item.msgId);
            dispatchMessage(item);
            item.state = 1;
        } else {
            // Example: show window 08:00-09:00 and now 21:00, so the alarm is set for tomorrow
            // 08:00 plus up to 10 minutes, capped by validEndTime.
            long random = 24 * 60 * 60 * 1000;
            if (msgShowStartTimeReference + random < item.validEndTime) {
                random = random + msgShowStartTimeReference + JsonUtil.random((int) (10 * 60 * 1000 + random + msgShowStartTimeReference > item.validEndTime ? item.validEndTime - (msgShowStartTimeReference + random) : 10 * 60 * 1000)).intValue();
                Logger.debug("第二天显示时间random====sdf=" + sdf.format(random) + "     ,  " + item.msgId);
                scheduleAlarm(this, item.msgId, random);
                item.state = 0;
            } else {
                item.state = 2;
                messageDao.updateState(item.msgId, 2);
            }
        }
        return;
    }

    /**
     * Picks the branch by which time fields are set. With a valid window, it acts only strictly
     * inside it: with no show times it shows now, otherwise it builds today's show start and end
     * and lets decideDisplayTime choose; outside the window it stores state 2. With only a
     * displayTime, it expires the message once that time has passed, else sets an alarm for it.
     * With neither, it shows now. A parse error is printed and the item is returned as it was.
     */
    private PushMessage resolveDisplayTime(PushMessage item, long currentTime) {
        try {
            if (item.validStartTime != 0) {
                if (currentTime > item.validStartTime && currentTime < item.validEndTime) {
                    // On this path item.state is not changed, but showNotification stores state 1
                    // in the database.
                    if (item.showStartTime.equals("") || item.showEndTime.equals("")) {
                        Logger.debug("如果显示时间为空random====sdf=     ,  " + item.msgId);
                        dispatchMessage(item);
                    } else {
                        final SimpleDateFormat sdfShort = new SimpleDateFormat("yyyyMMdd");
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        long msgTodayZeroReference = sdfShort.parse(sdfShort.format(currentTime)).getTime();
                        // Joins today's yyyyMMdd with a show time such as "08:30:00" and parses it
                        // in the default time zone, so a show time that is not in HH:mm:ss throws
                        // ParseException.
                        long msgShowStartTimeReference = sdf.parse(sdfShort.format(currentTime) + " " + item.showStartTime).getTime();
                        long msgShowEndTimeReference = sdf.parse(sdfShort.format(currentTime) + " " + item.showEndTime).getTime();
                        decideDisplayTime(item, currentTime, msgTodayZeroReference, msgShowStartTimeReference, msgShowEndTimeReference);
                        return item;
                    }

                } else {
                    item.state = 2;
                    messageDao.updateState(item.msgId, 2);
                }
            } else if (item.displayTime != 0) {
                if (currentTime > item.displayTime) {
                    item.state = 2;
                    messageDao.updateState(item.msgId, 2);
                } else {
                    scheduleAlarm(getApplicationContext(), item.msgId, item.displayTime);
                    item.state = 0;
                }
            } else {
                dispatchMessage(item);
                item.state = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * The id passed on is 1008611 plus the msgId; showNotification still picks the id it actually
     * posts under.
     */
    void dispatchMessage(PushMessage message) {
        switch (message.typeId) {
            case 2:
                final String wmChannelPrefix = "wm";
                String channelId = BusinessUtil.getChannelId(this);
                // A missing pref_init_time reads as 0, so the seven-day check below has already
                // passed and the message is shown.
                if (channelId.toLowerCase().startsWith(wmChannelPrefix)) {
                    SharedPreferences prefs = this.app.getPreferences();
                    long initTime = prefs.getLong("pref_init_time", 0);
                    // wm channels skip this type during the first week after install
                    if (initTime + AlarmManager.INTERVAL_DAY * 7 > System.currentTimeMillis()) break;
                }
            // Type 2 falls through to here unless the check above breaks out.
            default:
                showNotification(message, 1008611 + message.msgId);
        }
    }

    /**
     * Picks the posted id: type 1 always uses 1008613, a msgId found in notifyIdMap reuses its
     * saved id, and any other message takes the next id in rotation and saves that pairing. It
     * then stores state 1 and counts a display stat.
     */
    private void showNotification(PushMessage message, int notificationId) {
        if (!this.receiveEnabled || message == null) return;

        Notification notification = NotificationBuilder.buildNotification(getApplicationContext(), message, notificationId);
        NotificationManager manager = this.app.getNotificationManager();
        if (message.typeId == 1) {
            manager.notify(1008613, notification);
        } else if (this.notifyIdMap != null && this.notifyIdMap.length() > 0 && this.notifyIdMap.has("" + message.msgId)) {
            try {
                manager.notify(this.notifyIdMap.getInt("" + message.msgId), notification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Rotation example: [1008611,1008612] posts under 1008611 and becomes
            // [1008612,1008611]; the third new message reuses 1008611 and replaces the first.
            int id = (Integer) this.notifyIds.get(0);
            manager.notify(id, notification);
            this.notifyIds.remove(0);
            this.notifyIds.add(Integer.valueOf(id));

            Map msgNotifyMap = new HashMap();
            msgNotifyMap.put("" + message.msgId, "" + id);
            PreferenceUtil.saveMap(msgNotifyMap, "notifications_msgid_mate_notifyid");
        }
        Logger.debug(this.notifyIds.get(0) + "," + this.notifyIds.get(1));
        messageDao.updateState(message.msgId, 1);
        EventStatReporter.getInstance().count("msg_display`" + message.msgId + "`" + message.typeId + "`");
        Logger.debug("msg_display`" + message.msgId + '`' + message.state + '`');
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at the wall-clock executeTime, the same time base as
     * System.currentTimeMillis used by the callers. The msgId travels in the "notifictionsCode"
     * extra. AlarmManager.set replaces any earlier alarm whose PendingIntent matches.
     */
    private void scheduleAlarm(Context context, int code, long executeTime) {
        Intent intent = NotificationBuilder.createIntent(context,
                "cn.ixlenia.notifications.showNotification",
                "NotificationsIn" + code);
        intent.putExtra("notifictionsCode", code);
        intent.putExtra("request", "notifictions_jump_to_page");
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, executeTime, operation);
    }

    /**
     * Runs every state-0 message through resolveDisplayTime again, all with one current time, so
     * messages held back earlier or waiting on alarms are shown, rescheduled or expired.
     */
    final void processPendingMessages() {
        List pushMessages = this.messageDao.queryByState(0, null);
        if (pushMessages != null && pushMessages.size() > 0) {
            long currentTime = System.currentTimeMillis();
            for (Object pushMessage : pushMessages) {
                PushMessage message = (PushMessage) pushMessage;
                resolveDisplayTime(message,currentTime);
            }
        }
    }

    @Override
    public void onEvent(DownloadEventMessage message) {
        switch (message.type) {
            case FLEX_PARAM_CHANGES:
                String flexChangeed = String.valueOf(message.data);
                try {
                    JSONObject flexJobject = new JSONObject(flexChangeed);
                    if(flexJobject.has("check_get_gift_time_interval")){
                        startCheckTimeAlarm(app.getApplicationContext(),"cn.ixlenia.notifications.checkNetGameGiftTime",getAlarmInterval("cn.ixlenia.notifications.checkNetGameGiftTime"));
                    }
                    if(flexJobject.has("check_interested_game_interval")){
                        startCheckTimeAlarm(app.getApplicationContext(),"cn.ixlenia.notifications.showNetGameNotification",getAlarmInterval("cn.ixlenia.notifications.showNetGameNotification"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }
    /**
     * The gift check defaults to 1 hour and the game notification to 10 minutes, both from
     * FlexParams. The push alarm uses the user setting "setting_notifications_time", falling back
     * to pushInterval, and any other action gets pushInterval.
     */
    long getAlarmInterval(String action){
        long interval = pushInterval;
        if("cn.ixlenia.notifications.checkNetGameGiftTime".equals(action)){
            interval = FlexParams.getLong("check_get_gift_time_interval",60 * 60 * 1000);
        }else if("cn.ixlenia.notifications.showNetGameNotification".equals(action)){
            interval = FlexParams.getLong("check_interested_game_interval",10 * 60 * 1000);
        }else if("cn.ixlenia.notifications.push".equals(action)){
            interval = app.getPreferences().getLong("setting_notifications_time", pushInterval);
        }
        return interval;
    }

    /**
     * Every alarm intent gets the same fixed data URI and request code 0.
     */
    private PendingIntent buildAlarmIntent(Context context,String action){
        Intent intent = NotificationBuilder.createIntent(context,
                action,
                null);

        intent.setData(Uri.parse("content://cn.ixlenia/1"));

        return PendingIntent.getBroadcast(context,0,intent,0);
    }

    /**
     * Cancels the cached alarm for the action before setting a new one, so calling this again
     * changes the interval instead of adding a second alarm. The trigger is an absolute 10000 ms
     * since boot, which has normally already passed, so the first broadcast comes right away and
     * then repeats every interval.
     */
    void startCheckTimeAlarm(Context context,String action,long currentPushInterval) {
        Logger.debug("startCheckTimeAlarm action : "+action+" , in:"+currentPushInterval);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = (PendingIntent) pendingIntents.get(action);

        if (operation == null) {
            operation = buildAlarmIntent(context, action);
            pendingIntents.put(action, operation);
        }

        am.cancel(operation);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 10000, currentPushInterval, operation);
    }
}
