/*
 * Builds notifications whose tap sends an Intent to MainActivity with the extras defined here, and
 * keeps the game-event alarm rows. build is the common path: buildNotification feeds it a
 * PushMessage, and other callers pass game data. addAlarm and cancelAlarm change NotificationDao
 * rows and then always ask NetGameGiftNotifier to re-arm its alarm, so each change reaches the
 * scheduled alarm at once. When DaoFactory has no NotificationDao, both alarm methods do nothing
 * at all.
 */
package cn.ixlenia.biz.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.biz.installedgames.NetGameGiftNotifier;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.NotificationDao;
import cn.ixlenia.model.pojo.GameEvent;
import cn.ixlenia.model.pojo.PushMessage;
import cn.ixlenia.system.receiver.NotificationsReceiver;

/**
 * Builds the push and game notifications, whose tap opens MainActivity on the notification's
 * page (extras: request "notifictions_jump_to_page", url, notificationId, alarmType, gameId,
 * targetId), and keeps the game-event alarms of the net_game_notification table.
 */
public class NotificationBuilder {

    public static final String EXTRA_REQUEST = "request";
    public static final String REQUEST_JUMP_TO_PAGE = "notifictions_jump_to_page";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_ALARM_TYPE = "alarmType";
    public static final String EXTRA_GAME_ID = "gameId";
    public static final String EXTRA_TARGET_ID = "targetId";

    /** No alarm type: a plain push message. */
    public static final int ALARM_TYPE_NONE = -1;

    private NotificationBuilder() {
    }

    /**
     * @param defaults Notification.DEFAULT_* flags
     * @param id the row or message id the notification stands for
     * @param notifyId the id the notification is posted under
     */
    public static Notification build(Context context, int defaults, String url, String title, String content,
                                     int id, int notifyId, int alarmType, long targetId, int gameId) {
        // With SINGLE_TOP, a MainActivity already on top gets this intent as a new intent instead
        // of a second instance.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_REQUEST, REQUEST_JUMP_TO_PAGE);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_ALARM_TYPE, alarmType);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
        // notifyId is the PendingIntent request code, so notifications under different ids keep
        // separate intents. FLAG_UPDATE_CURRENT makes a later build under the same notifyId
        // replace the extras of the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification once it is tapped, and setWhen stamps it with the
        // build time.
        return new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(title)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .getNotification();
    }

    /** A push message opens its targetLocation. */
    public static Notification buildNotification(Context context, PushMessage message, int notificationId) {
        // msgId serves as both the id and the targetId extra. gameId is -1 and there is no alarm
        // type, so MainActivity sees this as a plain push.
        return build(context, Notification.DEFAULT_ALL, message.targetLocation, message.title, message.summary,
                message.msgId, notificationId, ALARM_TYPE_NONE, message.msgId, -1);
    }

    /**
     * An explicit broadcast to NotificationsReceiver, which hands the action on to
     * NotificationsPushService. type may be null.
     */
    public static Intent createIntent(Context context, String action, String type) {
        Intent intent = new Intent(context, NotificationsReceiver.class);
        intent.setAction(action);
        if (type != null) {
            intent.setType(type);
        }
        return intent;
    }

    /**
     * Stores a game event (title, content and get_gift_time from values) as a notification row,
     * replacing an earlier row for the same target and alarm type, and re-arms the alarm of the
     * earliest row.
     */
    public static void addAlarm(Context context, ContentValues values, GameEvent event) {
        NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
        if (dao == null) {
            return;
        }
        // The event object is filled in place from values, so the caller's GameEvent is changed as
        // well.
        event.title = values.getAsString("title");
        event.body = values.getAsString("content");
        event.time = values.getAsLong("get_gift_time");
        // Deleting before inserting keeps at most one row for each target and alarm type. Adding
        // the same event twice leaves one row with the newer values.
        dao.deleteByTargetAndType(event.targetId, event.alarmType);
        dao.insert(event);
        new NetGameGiftNotifier(context).refreshAlarm();
    }

    /** Drops the game's rows of this alarm type and re-arms the alarm of the earliest row left. */
    public static void cancelAlarm(Context context, int gameId, int alarmType) {
        NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
        if (dao == null) {
            return;
        }
        // This removes every row of the game for that alarm type, whatever its target.
        dao.deleteByGameAndType(gameId, alarmType);
        new NetGameGiftNotifier(context).refreshAlarm();
    }
}
