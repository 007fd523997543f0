/*
 * Registers a NotificationsReceiver for connectivity broadcasts on the owning service while
 * started and unregisters it on stop, so start and stop are meant to be paired around the
 * service's run.
 */
package cn.ixlenia.system.service;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.ixlenia.system.receiver.NotificationsReceiver;

/**
 * While NotificationsPushService runs, network changes reach it as CONNECTIVITY_ACTION commands,
 * so that a switch to Wi-Fi can reset the push alarm (PushActionTask).
 */
class PushAlarmHelper {

    private final NotificationsPushService service;
    private NotificationsReceiver receiver;

    PushAlarmHelper(NotificationsPushService service) {
        this.service = service;
    }

    void start() {
        receiver = new NotificationsReceiver();
        service.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void stop() {
        // The null check makes stop do nothing when start never ran or stop already ran, since
        // Android throws when an unknown receiver is unregistered.
        if (receiver != null) {
            service.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
