/*
 * Decides whether a handed-back record is installed or downloaded again.
 */
package cn.ixlenia.module.download;

import android.content.Intent;
import android.net.Uri;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.system.service.DownloadService;

import java.io.File;

/**
 * The Application's download manager (getDownloadManager()), used in the background process by
 * BackgroundMessageHandler: a record handed back by a page (code 20007) is installed when its
 * file is complete, otherwise downloaded again; an APK path (code 50001) opens the installer.
 */
public class DownloadManager {

    private final NineGameClientApplication app;

    public DownloadManager(NineGameClientApplication app) {
        this.app = app;
    }

    public void addRecord(DownloadRecord record) {
        if (record == null) {
            return;
        }
        // A record counts as finished only if its status is 3 and its path names an existing
        // regular file. A complete record whose file is gone is sent to DownloadService again.
        if (record.status == 3 && record.filePath != null && new File(record.filePath).isFile()) {
            installPackage(record.filePath);
        } else {
            Intent intent = new Intent(app, DownloadService.class);
            intent.putExtra("downloadRecord", record);
            // The record is passed as the downloadRecord extra with addQueue set to false.
            intent.putExtra("addQueue", false);
            app.startService(intent);
        }
    }

    /** Opens the system installer for the APK. */
    public void installPackage(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the APK MIME type is what selects the system package installer.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // Needed because the activity is started from the Application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }
}
