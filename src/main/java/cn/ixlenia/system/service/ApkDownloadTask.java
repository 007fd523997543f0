/*
 * Runs UpgradeService's APK download off the main thread and reports into the service's shared
 * notification. onPreExecute stamps startTime, and doInBackground downloads to upgrade.apk,
 * publishing only when the whole percentage changes. onProgressUpdate turns bytes and elapsed time
 * into percent and speed, and onPostExecute installs the file or shows the failure. The task
 * writes the service's notification and notificationBuilder fields directly, so the service must
 * have built both before execute.
 */
package cn.ixlenia.system.service;

import android.os.AsyncTask;
import android.view.View;

import cn.ixlenia.api.download.ApkDownloader;
import cn.ixlenia.api.download.DownloadListener;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;

import java.io.File;

/**
 * Downloads the upgrade APK for UpgradeService into the upgrade folder, showing its progress and
 * speed in the service's notification (id 0); when done it opens the installer, otherwise the
 * notification tells of the failure. The service stops either way.
 */
class ApkDownloadTask extends AsyncTask<String, Long, File> {

    private final UpgradeService service;

    ApkDownloadTask(UpgradeService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        // Speed in onProgressUpdate is measured from this moment, so it must be set before any
        // progress is published.
        service.startTime = System.currentTimeMillis();
    }

    @Override
    protected File doInBackground(String... urls) {
        // A fixed file name, so every upgrade download overwrites the previous upgrade file.
        File file = new File(BusinessUtil.getUpgradeDir(service), "upgrade.apk");
        boolean success = ApkDownloader.downloadFile(urls[0], file, new DownloadListener() {
            // Starting at -1 means the first callback always publishes, even at 0%.
            private int lastPercent = -1;

            @Override
            public void onProgress(long current, long total) {
                int percent = JsonUtil.getPercent(current, total);
                // Throttles updates to one per percent step: however many byte callbacks a large
                // file produces, the notification is rebuilt at most about 101 times.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    publishProgress(current, total);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // A null result tells onPostExecute that the download failed.
        return success ? file : null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        long current = values[0];
        long total = values[1];
        int percent = JsonUtil.getPercent(current, total);
        // Clamped to at least 1 ms, so an update in the first millisecond does not divide by zero.
        long elapsed = Math.max(1, System.currentTimeMillis() - service.startTime);
        service.notificationBuilder.progress = percent;
        service.notificationBuilder.progressText = JsonUtil.formatPercent(percent);
        // Average bytes per second since start: 3,000,000 bytes after 6,000 ms gives 3,000,000 ×
        // 1000 / 6000 = 500,000, formatted by formatSize with "/s" appended.
        service.notificationBuilder.statusText = JsonUtil.formatSize(current * 1000 / elapsed) + "/s";
        service.notificationBuilder.progressVisibility = View.VISIBLE;
        service.notificationBuilder.percentVisibility = View.VISIBLE;
        service.notificationBuilder.speedVisibility = View.VISIBLE;
        service.notification.contentView = service.notificationBuilder.build();
        NineGameClientApplication.getInstance().getNotificationManager().notify(0, service.notification);
    }

    @Override
    protected void onPostExecute(File file) {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        if (file != null) {
            // The progress notification is removed before the file is handed to the installer.
            app.getNotificationManager().cancel(0);
            app.getDownloadManager().installPackage(file.getAbsolutePath());
        } else {
            service.notificationBuilder.statusText = "下载失败";
            service.notificationBuilder.speedVisibility = View.GONE;
            service.notificationBuilder.progressVisibility = View.GONE;
            service.notificationBuilder.percentVisibility = View.GONE;
            service.notification.contentView = service.notificationBuilder.build();
            // Auto-cancel lets the failure notice go away when the user taps it.
            service.notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
            app.getNotificationManager().notify(0, service.notification);
        }
        // The service stops after both success and failure.
        service.stopSelf();
    }
}
