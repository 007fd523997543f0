/*
 * Forwards every broadcast that has an action to NotificationsPushService. The intent is copied
 * whole, so action, data, type and extras carry over, and only its target class is set before
 * startService. Broadcasts with a null intent or no action are dropped.
 */
package cn.ixlenia.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixlenia.system.service.NotificationsPushService;

/**
 * Hands each broadcast it gets (the push alarms built by NotificationBuilder.createIntent, the
 * push-service start and book-gift broadcasts, network changes) to
 * NotificationsPushService as a start command with the same action, data, type and extras.
 */
public class NotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The delivered intent is copied rather than changed in place.
        Intent command = new Intent(intent);
        command.setClass(context, NotificationsPushService.class);
        context.startService(command);
    }
}
