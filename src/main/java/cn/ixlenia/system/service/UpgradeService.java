/*
 * A started service that downloads an update APK from the "appUrl" intent extra with an
 * ApkDownloadTask, and shows a notification with a custom content view as soon as it is created.
 * The downloading flag makes any later start command show a toast instead of starting a second
 * download.
 */
package cn.ixlenia.system.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.download.NotificationViewBuilder;

public class UpgradeService extends Service {

    NotificationViewBuilder notificationBuilder;
    Notification notification;
    long startTime;
    private boolean downloading;


    @Override
    public void onCreate() {
        super.onCreate();

        // The notification is posted under id 0 in onCreate, before any URL has been checked.
        this.notification = new Notification();
        this.notification.icon = R.drawable.notification_icon;
        this.notification.tickerText = "开始下载";
        this.notification.contentIntent = NineGameClientApplication.getInstance().getMainPendingIntent();

        this.notificationBuilder = new NotificationViewBuilder(NineGameClientApplication.getInstance());
        this.notificationBuilder.title = this.getString(R.string.app_name);
        this.notification.contentView = this.notificationBuilder.build();

        NineGameClientApplication.getInstance().getNotificationManager().notify(0, this.notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is only ever set in this class, so every start after the first shows the toast.
        if (this.downloading) {
            Toast.makeText(this, "已启动后台下载, 请稍候.", Toast.LENGTH_SHORT).show();
        } else {
            this.downloading = true;

            String appUrl = intent.getStringExtra("appUrl");
            // A missing URL stops the service at once.
            if (appUrl == null) {
                Toast.makeText(UpgradeService.this, "更新地址出错.", Toast.LENGTH_SHORT)
                        .show();
                stopSelf();
            } else {
                new ApkDownloadTask(this).execute(new String[] { appUrl });
            }

        }

        // If the service is killed, the system restarts it and delivers the last intent again.
        return START_REDELIVER_INTENT;
    }
}
