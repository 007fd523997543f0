/*
 * Cancels up to six alarms that target the notification broadcast receiver or the check service,
 * and runs only while the preference flag clear_alarm_pending_intent2 is false. Each cancel
 * rebuilds an Intent with the class, action, data and type of one alarm and wraps it in a
 * PendingIntent with request code 0. AlarmManager.cancel then matches that PendingIntent against
 * set alarms using Intent.filterEquals. After all six cancels, the flag is stored and an earlier
 * flag key is removed if present.
 */
package cn.ixlenia.biz.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.ixlenia.app.NineGameClientApplication;

public class AlarmCleaner
{

    public static void cancelNotificationAlarms(Context context)
    {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // Once the flag is true the method does nothing, so later calls cost only a preference
        // read.
        if (!app.getPreferences().getBoolean("clear_alarm_pending_intent2", false))
        {
            AlarmManager amg;
            Intent intent;
            PendingIntent pintent;
            amg = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            intent = new Intent();
            intent.setClassName(context, "cn.ixlenia.service.NotificationsBroadcast");
            intent.setAction("cn.ixlenia.notifications.push");
            intent.setData(Uri.parse("content://cn.ixlenia/1"));
            pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);
                
            intent = new Intent();
            intent.setAction("cn.ixlenia.notifications.showNotification");
            intent.setClassName(context, "cn.ixlenia.service.NotificationsBroadcast");
            intent.setType("NetGameNotifications");
            // filterEquals does not compare extras, so this extra does not affect which alarm is
            // matched; the action, type and class do.
            intent.putExtra("request", "notifictions_jump_to_page");
            pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);

            // This intent is matched by action and type with no data URI, so it differs from the
            // push alarm even though both use the same receiver class.
            intent = new Intent();
            intent.setClassName(context, "cn.ixlenia.service.NotificationsBroadcast");
            intent.setAction("cn.ixlenia.notifications.GetGiftInfoNotification");
            intent.setType("GetGiftInfo");
            pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);

            // 取消网游礼包检测
            intent = new Intent();
            intent.setClassName(context, "cn.ixlenia.service.NotificationsBroadcast");
            intent.setAction("cn.ixlenia.notifications.checkNetGameGiftTime");
            intent.setData(Uri.parse("content://cn.ixlenia/1"));
            pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);
                
            intent = new Intent();
            intent.setClassName(context, "cn.ixlenia.service.NotificationsBroadcast");
            intent.setAction("cn.ixlenia.notifications.showNetGameNotification");
            intent.setData(Uri.parse("content://cn.ixlenia/1"));
            pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);
            
            intent = new Intent();
            intent.setClassName(context, "cn.ixlenia.service.CheckService");
            intent.setAction("cn.ixlenia.service.CheckService");
            // Matches only an alarm that was set with a service PendingIntent for this intent.
            pintent = PendingIntent.getService(context, 0, intent, 0);
            if (null != pintent)
                amg.cancel(pintent);
            
            // The flag is written only after all the cancels, so an exception before this point
            // leaves it false and the next call retries.
            app.getPreferences().edit().putBoolean("clear_alarm_pending_intent2", true).commit();
            if (app.getPreferences().contains("clear_alarm_pending_intent"))
            	app.getPreferences().edit().remove("clear_alarm_pending_intent").commit();
        }
    }
}
