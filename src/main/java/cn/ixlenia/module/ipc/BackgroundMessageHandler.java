/*
 * Interprets the command codes that reach the background process and turns them into
 * DownloadService requests, download-manager calls, broadcasts and install notifications.
 * Arguments come from the Bundle keys that the foreground MessengerClient writes, such as
 * "parcelable_val" for a record and "integer_list" for id lists. Codes 20002 to 20006 act only on
 * a running DownloadService instance; when it is absent they start the service and the command is
 * not replayed once it is up. Any other code, including the 10003 handshake reply, reaches default
 * and is ignored.
 */
package cn.ixlenia.module.ipc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.system.service.DownloadService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
* Handles the commands that the foreground process sends to the background process.
*/
public class BackgroundMessageHandler implements BundleCallback {
    private final String logTag = "Messenger";

    /**
     * Used for startService and sendBroadcast; BackProcHandler passes the BackProcMessenger
     * service here.
     */
    private Context context;

   
    public BackgroundMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(int what, Bundle data) {
        Intent intent = null;
        DownloadRecord downloadRecord;
        switch (what) {
            case 20001://开始下载
                downloadRecord = null;
                // A missing key reads as false, so the record is then queued with addQueue false.
                boolean addQueue = false;
                if (data != null) {
                    downloadRecord = data.getParcelable("parcelable_val");
                    addQueue = data.getBoolean("add_queue");
                 }

                // A missing Bundle or parcelable_val stops here with only an error log, and the
                // download service is not started.
                if ( downloadRecord != null ) {
                    Logger.info(logTag + ":download start : " + downloadRecord);
                    intent = new Intent(context, DownloadService.class);
                    intent.putExtra("downloadRecord", downloadRecord);
                    intent.putExtra("addQueue",addQueue);
                    context.startService(intent);
                } else {
                    Logger.error(logTag + ":download record is null !");
                }
                break;
            case 20002://暂停下载
                if ( DownloadService.instance != null ) {
                    // Without a Bundle the pause is skipped silently; absent keys read as 0, null
                    // or false.
                    if (data != null) {
                        int id = data.getInt("game_id");
                        String pkg = data.getString("pkg_name");
                        boolean call = data.getBoolean("should_callback_js");
                        boolean delFile = data.getBoolean("download_error");
                        String strObject = data.getString("json_object");
                        // json_object must hold JSON text; if parsing or pauseTask throws, the
                        // error is logged and nothing else happens.
                        try {
                            JSONObject jsonObject = new JSONObject(strObject);
                            DownloadService.instance.pauseTask(id, pkg, call, delFile, jsonObject);
                        }catch (Exception e){
                            Logger.error("pause download task error :" + e);
                        }
                    }
                } else {
                    Logger.error("DownloadService not exists , start it");
                    // Only starts the service; the pause request itself is not kept for later.
                    context.startService(new Intent(context, DownloadService.class));
                }
                break;
            case 20003://继续下载
                if ( DownloadService.instance != null ) {
                    if (data != null) {
                        int id = data.getInt("game_id");
                        String pkg = data.getString("pkg_name");
                        String strObject = data.getString("json_object");
                        // Same handling as the pause case: text that is not valid JSON logs an
                        // error and no resume is made.
                        try {
                            JSONObject jsonObject = new JSONObject(strObject);
                            DownloadService.instance.resumeTask(id, pkg, jsonObject);
                        }catch (Exception e){
                            Logger.error("resume download task error :" + e);
                        }
                    }
                } else {
                    Logger.error("DownloadService not exists , start it");
                    context.startService(new Intent(context, DownloadService.class));
                }
                break;
            case 20004://取消下载
                // Unlike start, cancel needs the service to be running already; a null record is
                // skipped without any log.
                if ( DownloadService.instance != null ) {
                    downloadRecord = null;
                    if ( data != null ) {
                        downloadRecord = data.getParcelable("parcelable_val");
                    }
                    if ( downloadRecord != null ) {
                        Logger.info(logTag + ":cancel download : " + downloadRecord);
                        DownloadService.instance.cancelTask(downloadRecord);
                    }
                } else {
                    Logger.error("DownloadService not exists , start it");
                    context.startService(new Intent(context, DownloadService.class));
                }
                break;
            case 20005://暂停全部下载
                if ( DownloadService.instance != null ) {
                    if (data != null) {
                        // Both flags default to false when their keys are absent.
                        boolean noticeStop = data.getBoolean("cancel_notify");
                        boolean stopCur = data.getBoolean("auto_stop");
                        Logger.info(logTag + ":pause all download");
                        DownloadService.instance.pauseAll(noticeStop, stopCur);
                    }
                } else {
                    Logger.error("DownloadService not exists , start it");
                    context.startService(new Intent(context, DownloadService.class));
                }
                break;
            case 20006://继续全部下载
                // Needs no arguments, so it runs even when data is null.
                if ( DownloadService.instance != null ) {
                        Logger.info(logTag + ":resume all download");
                        DownloadService.instance.resumeAll();
                } else {
                    Logger.error("DownloadService not exists , start it");
                    context.startService(new Intent(context, DownloadService.class));
                }
                break;
            case 20007://添加下载记录
                // Needs no running DownloadService, because the record goes straight to the
                // application's download manager.
                if (data != null) {
                    downloadRecord = (DownloadRecord)(data.getParcelable("parcelable_val"));
                    NineGameClientApplication.getInstance().getDownloadManager().addRecord(downloadRecord);
                }
                break;
            case 40001://礼包通知
                // The three cases differ only in the NotificationType extra: 40001 sends 1, 40002
                // sends 0 and 40003 sends 2.
                intent = buildNotificationIntent(data);
                intent.putExtra("NotificationType", 1);
                context.sendBroadcast(intent);
                break;
            case 40002://礼包通知
                intent = buildNotificationIntent(data);
                intent.putExtra("NotificationType", 0);
                context.sendBroadcast(intent);
                break;
            case 40003://礼包通知
                intent = buildNotificationIntent(data);
                intent.putExtra("NotificationType", 2);
                context.sendBroadcast(intent);
                break;
            case 50001://开始安装Apk
                // Installs the file at apkPath through the download manager, then shows a
                // notification whose text is the string resource formatted with apkName.
                if(data != null){
                    String apkPath = data.getString("apkPath");
                    String apkName= data.getString("apkName");
                    NineGameClientApplication app = NineGameClientApplication.getInstance();
                    app.getDownloadManager().installPackage(apkPath);
                    app.showNotification(
                            String.format(
                                    app.getResources().getString(R.string.pkgs_start_silent_install_tips_text)
                                    , apkName)
                            , null
                            , 0
                            , 0
                    );
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the broadcast shared by codes 40001 to 40003. The ids under integer_list are copied
     * into a new list under "_Ids", and with no Bundle the intent carries no ids.
     */
    private Intent buildNotificationIntent(Bundle data){
        Intent intent = new Intent("cn.ixlenia.notifications.showNetGameGift");
        if(data != null) {
            ArrayList<Integer> list = data.getIntegerArrayList("integer_list");
            intent.putIntegerArrayListExtra("_Ids", new ArrayList<Integer>(list));
        }
        return intent;
    }

}
