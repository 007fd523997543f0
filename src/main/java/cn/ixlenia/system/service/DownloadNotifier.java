/*
 * Serves as the download callback for one record inside a task group keyed by game id and package
 * name. Each callback first persists the record's status and byte counts through
 * service.downloadDao, then reads the group's records from service.taskGroups to decide whether to
 * update the system notification and send an event through BackProcMessenger. All notifiers of a
 * group share one Notification stored in service.notifications under the key's hashCode, so the
 * callback that last calls notify decides what the user sees. Callbacks lock only this notifier.
 * The group logic expects records to move from status 0 to 1 and then to 3 or 4. onComplete tears
 * the group down once every record reaches 3.
 */
package cn.ixlenia.system.service;

import android.app.Notification;
import android.os.Bundle;
import android.view.View;

import cn.ixlenia.R;
import cn.ixlenia.biz.background.download.StatisticsReporter;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.pojo.DownloadEventData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.download.DownloadCallback;
import cn.ixlenia.module.download.NotificationViewBuilder;
import cn.ixlenia.module.download.ReachMaxRetryException;
import cn.ixlenia.module.download.WrongStatusCodeException;
import cn.ixlenia.module.download.ZeroContentLengthException;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;
import cn.ixlenia.module.log.Logger;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadNotifier implements DownloadCallback {
   /**
    * The tracked record; callbacks change its status, bytes, speed and resultCode, and the other
    * notifiers of the group read those fields when they sum the group.
    */
   DownloadRecord downloadRecord;
   /**
    * Built from gameId and pkgName; it is both the key into service.taskGroups and the source of
    * notificationId.
    */
   private String taskKey; //组ID
   private NotificationViewBuilder notificationView;
   private int notificationId;    //通知id
   /**
    * Shared by every notifier with the same taskKey through service.notifications, so flag and
    * contentView changes made here replace those made by the group's other records.
    */
   Notification notification;
   private String appName;
    
    /**
     * Reuses the Notification already registered for this key, so `when`, and with it every
     * timeText shown, keeps the time of the group's first notifier rather than this record's.
     */
    public DownloadNotifier(final DownloadService service, DownloadRecord downloadRecord, String appName) {
        this.service = service;
        this.downloadRecord = downloadRecord;
        this.appName = appName;
        this.taskKey = BusinessUtil.buildIconKey(downloadRecord.gameId, downloadRecord.pkgName);
        notificationId = taskKey.hashCode();
        notification = service.notifications.get(notificationId);
        if(notification == null){
             notification = new Notification();
             notification.when = System.currentTimeMillis();
             // 设置通知点击的这个响应
             notification.contentIntent = service.app.getNotificationContentIntent();
             service.notifications.put(notificationId, notification);
        }
        
	    // Each notifier gets its own view builder, so view fields such as title or visibilities
	    // are not shared, although the Notification they are built into is.
	    if(notificationView == null){
	    	notificationView = new NotificationViewBuilder(service);
	    }
    }
    /** 
     * 下载开始
     */
    @Override
    public synchronized void onPrepare() {
        Logger.debug(">>>> onPrepare");
        
        // Status 0 is persisted with -1 for both byte counts; type 0 records are keyed by game and
        // package, the others by record id.
        downloadRecord.status = 0;
        if(downloadRecord.type == 0){
        	service.downloadDao.updateApkState(downloadRecord.gameId, downloadRecord.pkgName, -1L, -1L, 0);
    	}else{
    		service.downloadDao.updateDataState(downloadRecord.id, -1L, -1L, 0);
    	}
        List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        if(downloadRecords == null || downloadRecords.size() <= 0){
        	return;
        }
        // Stays true only while every record in the group still has status 0 and none is type 1.
        // For example, with two apk records where the other already has status 1, the start
        // notification and the "100" report are skipped.
        boolean isFirstPrepare = true;
        for(int i =0;i<downloadRecords.size();i++){
        	DownloadRecord record = downloadRecords.get(i);
        	if(record.status != 0){
        		isFirstPrepare = false;
        		break;
        	}
        	if(record.type == 1){
        		isFirstPrepare = false;
        		break;
        	}
        }   
        // Icon, flags and ticker are set on the shared notification even when nothing is posted
        // here; they take effect at the next notify from any notifier of the group.
        notification.icon = R.drawable.notification_icon;
        notification.flags = Notification.FLAG_NO_CLEAR; // 通知具有独一无二的效果: 直到用户回应才消失
    	notification.tickerText = appName + " 启动下载";
        if(isFirstPrepare){
	        // Missing keys leave 0, and a JSONException keeps whatever was read before it, so the
	        // report may carry zeros.
	        JSONObject object = service.downloadDao.getApkProgress(downloadRecord.gameId, downloadRecord.pkgName);
	        long downloadBytes = 0;
	        long fileLength = 0;
	        try {
	            if(object.has("downloadBytes")){
	            	downloadBytes = object.getLong("downloadBytes");
	            }
	            if(object.has("downloadLength")){
	            	fileLength = object.getLong("downloadLength");
	            }
	        } catch (JSONException e) {
	        }
	        StatisticsReporter.reportWithProgress(downloadRecord, "100", downloadBytes, fileLength);
	        notificationView.title = appName;
	        notificationView.statusText = "启动下载中...";
	        notificationView.progressText = "";
        	notificationView.timeText = JsonUtil.formatTime(notification.when);
	        notificationView.iconVisibility = View.VISIBLE;
	        notificationView.buttonVisibility = View.VISIBLE;
	        notificationView.percentVisibility = View.VISIBLE;
	        notificationView.progressVisibility = View.GONE;
	        notificationView.speedVisibility = View.GONE;
        	notificationView.iconResId = R.drawable.icon_notify_download;
	        notificationView.buttonText = "暂停";
        	// Action code 1 goes with the pause button, as in onRetry and notifyProgress; code 3
        	// goes with the retry button in onError and code 4 with the install button in
        	// onComplete.
        	notificationView.setButtonAction(1, downloadRecord.gameId, downloadRecord.pkgName);
	        notification.contentView = notificationView.build();
	        service.app.getNotificationManager().notify(notificationId, notification);
        }
    }

    /** 
     * 收到文件的总大小
     * @param downloadLength 已经下载的文件大小(单位:字节)
     * @param fileLength 文件的总大小(单位:字节)
     */
    @Override
    public synchronized void onReceiveFileLength(long downloadLength, long fileLength) {
        Logger.debug(">>>> onReceiveFileLength downloadedBytes:"+downloadLength+" fileLength:"+fileLength);
        
        // A zero downloadLength also falls back to the record's stored bytes. Only fileLength is
        // written back to the record, so the group sum below still uses the record's older
        // downloadedBytes.
        fileLength = fileLength == 0 ? downloadRecord.fileLength : fileLength;	//如果服务器未返回文件大小就默认为原来的
        downloadLength = downloadLength == 0 ? downloadRecord.downloadedBytes : downloadLength;	
        downloadRecord.fileLength = fileLength;
        downloadRecord.status = 1;
        if(downloadRecord.type == 0){
        	service.downloadDao.updateApkState(downloadRecord.gameId, downloadRecord.pkgName, downloadLength, fileLength, 1);
    	}else{
    		service.downloadDao.updateDataState(downloadRecord.id, downloadLength, fileLength, 1);
    	}
    	long rDownloadBytes = 0l;
    	long rFileLength = 0l;
    	List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        if(downloadRecords == null || downloadRecords.size() <= 0){
        	return;
        }
        // The loop breaks at the first record below status 1 or of type 1, leaving partial sums,
        // but those are used only when every record passed.
        boolean isRecivedAll = true;
        for(int i =0;i<downloadRecords.size();i++){
        	DownloadRecord record = downloadRecords.get(i);
        	rDownloadBytes  += record.downloadedBytes;
        	rFileLength += record.fileLength;
        	if(record.status < 1){
        		isRecivedAll = false;
        		break;
        	}
        	// As in onPrepare, a group holding a data package (type 1) sends no event.
        	if(record.type == 1){
        		isRecivedAll = false;
        		break;
        	}
        }   
        if(isRecivedAll){
	        // Set before the event data is built from the record.
	        downloadRecord.resultCode = 100;
            BackProcMessenger.sendParcelable(EventType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH.ordinal(), new DownloadEventData(downloadRecord, rDownloadBytes, rFileLength, 0));
        }
    }
    
    /** 
     * 下载过程中,定时通知下载当前下载字节数,文件总大小,当前下载速度
     * @param downloadLength 已经下载的文件大小(单位:字节)
     * @param fileLength 文件的总大小(单位:字节)
     */
    @Override
    public synchronized void onProgressUpdate(long downloadLength, long fileLength, int downloadSpeed) {
        Logger.debug(">>>> onProgressUpdate downloadedBytes:"+downloadLength+" fileLength:"+fileLength);
        
        // A zero total returns before any field or DAO update, so the record keeps its previous
        // speed and bytes.
        if(fileLength == 0){
    		return ;
    	}
        downloadRecord.speed = downloadSpeed;
        downloadRecord.downloadedBytes = downloadLength;
        if(downloadRecord.type == 0){
        	service.downloadDao.updateApkState(downloadRecord.gameId, downloadRecord.pkgName, downloadLength, fileLength, 1);
    	}else{
    		service.downloadDao.updateDataState(downloadRecord.id, downloadLength, fileLength, 1);
    	}
        
        // Set after the record's bytes are stored, so this record's new downloadedBytes is
        // included in the group sum below.
        downloadRecord.status = 1;
        List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        // An empty group leaves isRecivedAll true with zero sums; notifyProgress then does nothing
        // because the total is 0.
        if(downloadRecords == null){
        	return;
        }
        long rDLLength = 0l;
        long rFileLength = 0l;
        int speed = 0;
        boolean isRecivedAll = true;
        // Speeds add across the group; for example, records at 200 and 300 bytes/s report 500
        // bytes/s.
        for(int i =0;i<downloadRecords.size();i++){
        	DownloadRecord record = downloadRecords.get(i);
        	rDLLength  += record.downloadedBytes;
        	rFileLength += record.fileLength;
        	speed += record.speed;
        	if(record.status < 1){
        		isRecivedAll = false;
        		break;
        	}
        }   
        // More downloaded than expected is only logged; the progress notification is still sent.
        if(rFileLength - rDLLength < 0){
        	Logger.debug(">>>> DOWNLOAD_ERROR: fileLength:"+rFileLength+" downloadBytes:"+rDLLength);
        }
        if(isRecivedAll){
            downloadRecord.resultCode = 100;
        	notifyProgress(rDLLength,  rFileLength, speed);
        }
    }
    
    /** 
     * 下载暂停
     */
    @Override
    public synchronized void onPause() {
        // No DAO write or notification; the zero speed only lowers the group speed sum at the next
        // progress update.
        downloadRecord.speed = 0;
        Logger.debug(">>>> onPause");
    }
    
    /** 
     * 下载重试
     * @param retryCount 已经重试的次数
     * @param retryTimeout 计划重试的等待秒数
     */
    @Override
    public synchronized void onRetry(int retryCount, int retryTimeout) {
        Logger.debug(">>>> onRetry retryCount:"+retryCount+" seconds:"+retryTimeout);
        
    	// Status 4 is persisted with reason 300 and the record's last known byte counts.
    	downloadRecord.status = 4;
        if(downloadRecord.type == 0){
        	service.downloadDao.updateApkStateWithReason(downloadRecord.gameId, downloadRecord.pkgName, downloadRecord.downloadedBytes, downloadRecord.fileLength, 4, 300);
    	}else{
    		service.downloadDao.updateDataStateWithReason(downloadRecord.id, downloadRecord.downloadedBytes, downloadRecord.fileLength, 4, 300);
    	}
        List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        if(downloadRecords == null || downloadRecords.size() <= 0){
        	return;
        }
        boolean isRecivedAll = true;
        long rDLLength = 0l;
        long rFileLength = 0l;
        for(int i =0;i<downloadRecords.size();i++){
        	DownloadRecord record = downloadRecords.get(i);
        	rDLLength  += record.downloadedBytes;
        	rFileLength += record.fileLength;
        	// A retrying record has status 4, which passes this test, so a group with retries
        	// still shows the retry notification.
        	if(record.status < 1){
        		isRecivedAll = false;
        		break;
        	}
        }   
    	if(isRecivedAll){
            // The group percentage is truncated for the progress bar; a value of 49.9 becomes 49
            // while the text keeps the formatted value.
            double percent = JsonUtil.getPercent(rDLLength, rFileLength);
            notificationView.progress = (int) (percent);
        	// AUTO_CANCEL replaces the NO_CLEAR set during progress, so the user can dismiss the
        	// notification while retrying.
        	notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationView.title = appName;
        	notificationView.speedVisibility = View.GONE;
        	notificationView.buttonVisibility = View.VISIBLE;
        	notificationView.progressVisibility = View.VISIBLE;
        	notificationView.percentVisibility = View.VISIBLE;
        	notificationView.iconVisibility = View.VISIBLE;
        	notificationView.statusText = "重连第" + retryCount + "次...";
            notificationView.progressText = JsonUtil.formatPercent(percent);
            Logger.debug("onRetry>>>>tvNotifText2"+notificationView.progressText);
        	notificationView.iconResId = R.drawable.icon_notify_retry;
            notificationView.timeText = JsonUtil.formatTime(notification.when);
            notificationView.buttonText = "暂停";         
        	notificationView.setButtonAction(1, downloadRecord.gameId, downloadRecord.pkgName);
            notification.contentView = notificationView.build();
            service.app.getNotificationManager().notify(notificationId, notification);
            
            //通知客户端
            Bundle bundle = new Bundle();
            bundle.putInt("gameId", downloadRecord.gameId);
            bundle.putString("pkgName", downloadRecord.pkgName);
            bundle.putInt("retryCount", retryCount);
            bundle.putInt("seconds", retryTimeout);
            BackProcMessenger.sendParcelable(EventType.DOWNLOAD_EVENT_RETRY.ordinal(), bundle);
            StatisticsReporter.reportRetry(downloadRecord, retryCount, retryTimeout);
    	}
    }
    
    /** 
     * 下载成功完成
     * @param downloadLength 下载成功的文件大小(单位:字节)
     * @param fileLength 文件的总大小(单位:字节)
     */
    @Override
    public synchronized void onComplete(long downloadLength, long fileLength, int downloadSpeed) {
        Logger.debug(">>>> onComplete downloadedBytes:"+downloadLength+" fileLength:"+fileLength);
        
        // Status, speed and bytes are updated before the statReported check, so a repeated
        // completion still persists its state but returns before the group scan.
        downloadRecord.status = 3;
        downloadRecord.speed = 0;
        downloadRecord.downloadedBytes = downloadLength;
        
        if(downloadRecord.type == 0){
        	service.downloadDao.updateApkState(downloadRecord.gameId, downloadRecord.pkgName, downloadLength, fileLength, 3);
        	
        	// Once a record's success stat has been counted, later completions of it return here
        	// and never reach the group teardown.
        	if(downloadRecord.statReported){
        		return;
        	}
        	EventStatReporter.getInstance().count("downapksuccess`"+downloadRecord.gameId+"`"+fileLength+"`"+downloadSpeed);
        	downloadRecord.statReported = true;
    	}else{
    		service.downloadDao.updateDataState(downloadRecord.id, downloadLength, fileLength, 3);
    		if(downloadRecord.statReported){
        		return;
        	}
    		EventStatReporter.getInstance().count("downdatasuccess`"+downloadRecord.gameId+"`"+downloadRecord.id+"`"+fileLength+"_"+downloadSpeed);
    		downloadRecord.statReported = true;
    	}
        
        List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        if(downloadRecords == null ){
        	return;
        }
        
        // Records of a group finish on separate threads, each under its own notifier's lock, so the
        // scan and the teardown run under the group's lock, and only while the group is still
        // registered, so that the teardown runs once.
        synchronized (downloadRecords) {
        boolean isFinished = service.taskGroups.get(taskKey) == downloadRecords;
        // Every record, this one included, must have status 3; a single record in status 4 keeps
        // the group registered.
        int size = downloadRecords.size();
        for(int i =0;i<size;i++){
        	if(downloadRecords.get(i).status != 3){
        		isFinished = false;
        		break;
        	}
        }
        if(isFinished){
        	EventStatReporter.getInstance().count("downsuccess`"+downloadRecord.gameId+"`"+fileLength+"`"+downloadSpeed);
        	
        	// The first record of the group, not necessarily this notifier's record, is used for
        	// the "107" report and onTaskGroupComplete.
        	DownloadRecord record = downloadRecords.get(0);
	        // With the defaults (auto_install true) no install notification is posted; it appears
	        // only when both auto_install and silent_install are off, and otherwise the
	        // notification keeps its last progress content.
	        if(!service.app.getPreferences().getBoolean("auto_install", true) && !service.app.getPreferences().getBoolean("silent_install", false)){
			    notification.tickerText = appName + " 下载完成";
		        notification.flags = Notification.FLAG_AUTO_CANCEL;
	            notificationView.title = appName;
	            notificationView.progressVisibility = View.GONE;
	            notificationView.buttonVisibility = View.VISIBLE;
	            notificationView.percentVisibility = View.GONE;
	            notificationView.speedVisibility = View.GONE;
	            notificationView.iconVisibility = View.VISIBLE;
	        	notificationView.statusText = "下载完成，点击安装";
				notificationView.buttonText = "安装";
	        	notificationView.iconResId = R.drawable.icon_notify_install;
	        	notificationView.timeText = JsonUtil.formatTime(notification.when);
	        	notificationView.setButtonAction(4, downloadRecord.gameId, downloadRecord.pkgName);
	            notification.contentView = notificationView.build();
	            service.app.getNotificationManager().notify(notificationId, notification);
	        }
	        
	        // The completion sound is on unless prefs_key_ring is set to false.
	        if(service.app.getPreferences().getBoolean("prefs_key_ring", true)){
	        	service.playCompleteSound(service);
	        }
	        
	        for (int i = 0; i < downloadRecords.size(); i++){
	        	service.downloadTasks.remove(Integer.valueOf(downloadRecords.get(i).id));
	        }
	        // After removal, any notifier of this group that completes later fails the identity
	        // check and skips the teardown.
	        service.taskGroups.remove(taskKey);
        	StatisticsReporter.report(record, "107");
			service.onTaskGroupComplete(record);
        }
        }
    }
    
    
    /** 
     * 下载出错
     * @param downloadLength 当前下载到的文件位置(单位:字节)
     * @param e 当前下载遇到的异常
     */
    @Override
    public synchronized void onError(long downloadLength, Throwable e, int retryCount) {
        Logger.debug(">>>> onError downloadedBytes:"+downloadLength+" exception:"+e.getMessage());
        Logger.printError(e);
        
        // Both the position and status 4 are stored on the record before the reason is chosen, so
        // the DAO write and the group sum below use them.
        downloadRecord.downloadedBytes = downloadLength;
		downloadRecord.status = 4;
		// Reason 100 stays for unmatched exceptions. The checks run in order and the first match
		// wins: IOException 501, ReachMaxRetryException 302 when offline or 301 otherwise,
		// WrongStatusCodeException 201, ZeroContentLengthException 301.
		int status = 100;
		if(e instanceof IOException){
			status = 501;
            String msg = e.getMessage();
            if (msg != null) {
                msg = msg.toLowerCase();
                // The message is lowercased so "ENOSPC" and "No space" both match; this only shows
                // a toast, and the reason stays 501.
                if(msg.contains("enospc") || msg.contains("no space")){
                	service.app.showToast("内存卡空间不足,下载失败.", null, 0, 0);
                }
            }
			EventStatReporter.getInstance().count("downloadfailed`nospace`"+downloadRecord.gameId+"`"+retryCount+"_"+e.getMessage());
		}else if(e instanceof ReachMaxRetryException){
			if(NetworkMonitor.getNetworkType() == NetworkInfo.UNAVAILABLE){
				//网络中断
				status = 302;
			}else{
				//多次重试
				status = 301;
			}
			EventStatReporter.getInstance().count("downloadfailed`reach_max_retry`"+downloadRecord.gameId+"`"+retryCount+"_"+e.getMessage());
		}else if(e instanceof WrongStatusCodeException){
			status = 201;
			EventStatReporter.getInstance().count("downloadfailed`wrong_status_code`"+downloadRecord.gameId+"`"+retryCount+"_"+e.getMessage());
		}else if(e instanceof ZeroContentLengthException){
			status = 301;
			EventStatReporter.getInstance().count("downloadfailed`zero_content_length`"+downloadRecord.gameId+"`"+retryCount+"_"+e.getMessage());
		}else{
			EventStatReporter.getInstance().count("downloadfailed`unknown_error`"+downloadRecord.gameId+"`"+retryCount+"_"+e.getMessage());
		}
		
		if(downloadRecord.type == 0){
        	service.downloadDao.updateApkStateWithReason(downloadRecord.gameId, downloadRecord.pkgName, downloadLength, downloadRecord.fileLength, downloadRecord.status, status);
    	}else{
    		service.downloadDao.updateDataStateWithReason(downloadRecord.id, downloadLength, downloadRecord.fileLength, downloadRecord.status, status);
    	}
		Logger.warn(">>>> onError reason:"+StatisticsReporter.getReasonText(status));
		// Set before stopDownload and the "106" report so both see the failure reason.
		downloadRecord.resultCode = status;
        service.stopDownload(downloadRecord.gameId, downloadRecord.pkgName, true, true);
    	StatisticsReporter.report(downloadRecord, "106");
		// The group is read after stopDownload. If it is no longer registered, the progress bar
		// and text keep their earlier values.
		List<DownloadRecord> downloadRecords = service.taskGroups.get(taskKey);
        if(downloadRecords != null ){
	        long fileLength = 0l;
	        long rDownloadLength = 0l;
	        // Unlike the other sums, this one adds every record whatever its status.
	        for(int i =0;i<downloadRecords.size();i++){
	        	DownloadRecord record = downloadRecords.get(i);
	        	rDownloadLength += record.downloadedBytes;
	        	fileLength += record.fileLength;
	        }
	        if(fileLength - rDownloadLength < 0){
	        	Logger.debug(">>>> DOWNLOAD_ERROR: fileLength:"+fileLength+" downloadBytes:"+rDownloadLength);
	        }
	        double percent = JsonUtil.getPercent(rDownloadLength, fileLength);
	        notificationView.progress = (int) (percent);
	        notificationView.progressText = JsonUtil.formatPercent(percent);
	        Logger.debug("onError>>>>tvNotifText2"+notificationView.progressText);
        }
        
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationView.title = appName;
        notificationView.progressVisibility = View.VISIBLE;
        notificationView.speedVisibility = View.GONE;
		notificationView.iconVisibility = View.VISIBLE;
		notificationView.buttonVisibility = View.VISIBLE;
		notificationView.percentVisibility = View.VISIBLE;
		// Only reason 302 gets the network message; every other reason shares the generic text.
		if(status == 302){
			notificationView.statusText = "重试失败(网络中断)";
		}else{
			notificationView.statusText = "重试失败(稍后再试)";
		}
		notificationView.buttonText = "重试";
		notificationView.timeText = JsonUtil.formatTime(notification.when);
    	notificationView.iconResId = R.drawable.icon_notify_pause;
    	notificationView.setButtonAction(3, downloadRecord.gameId, downloadRecord.pkgName);
        notification.contentView = notificationView.build();
        // A RuntimeException from the notification manager is printed instead of being passed to
        // the download code that called onError.
        try {
          service.app.getNotificationManager().notify(notificationId, notification);
        } catch (RuntimeException e1) {
          e1.printStackTrace();
        }
    }
    
    /**
     * Supplies the DAO, the task and group maps, the notifications map and the app used by every
     * callback.
     */
    final DownloadService service;
	
	/**
	 * Does nothing when fileLength is 0 or less. Otherwise it sends the progress event, reports
	 * statistics and rebuilds the notification with speed, the remaining time estimate and the
	 * percentage.
	 */
	private void notifyProgress(long downloadBytes, long fileLength, int speed){
		if(fileLength > 0) {
			downloadRecord.resultCode = 100;
            BackProcMessenger.sendParcelable(EventType.DOWNLOAD_EVENT_PROGRESS_UPDATE.ordinal(), new DownloadEventData(downloadRecord, downloadBytes, fileLength, speed));
            StatisticsReporter.reportProgress(downloadRecord, downloadBytes, fileLength, speed);
        	double percent = JsonUtil.getPercent(downloadBytes, fileLength);
        	String speedText = JsonUtil.formatSize(speed) + "/s";
	        //估算剩余时间
	        if(speed > 0){
		        // Integer division; for example, 10,000,000 total, 4,000,000 done at 200,000
		        // bytes/s leaves 30 seconds. Less than one second left gives 0, and no suffix is
		        // added.
		        int leftSeconds = (int) ((fileLength - downloadBytes)/speed);
	        	if(leftSeconds > 0){
	        		speedText += "(剩" + JsonUtil.formatDuration(leftSeconds) + ")";
	        	}
	        }
        	
            notificationView.title = appName;
            notificationView.statusText = speedText;
            notificationView.progressText = JsonUtil.formatPercent((percent));
        	notificationView.buttonVisibility = View.VISIBLE;
        	notificationView.percentVisibility = View.VISIBLE;
        	notificationView.iconVisibility = View.VISIBLE;
        	notificationView.progressVisibility = View.VISIBLE;
        	notificationView.speedVisibility = View.VISIBLE;

            notificationView.timeText = JsonUtil.formatTime(notification.when);
            notificationView.progress = (int) (percent);
            Logger.debug("notifyProgressUpdate>>>>tvNotifText2"+notificationView.progressText);
        	notificationView.iconResId = R.drawable.icon_notify_download;
            notificationView.buttonText = "暂停";
        	notificationView.setButtonAction(1, downloadRecord.gameId, downloadRecord.pkgName);
            notification.contentView = notificationView.build();
            // Restores NO_CLEAR, undoing the AUTO_CANCEL set by onRetry or onError once progress
            // resumes.
            notification.flags = Notification.FLAG_NO_CLEAR;
            service.app.getNotificationManager().notify(notificationId, notification);
        }
	}
}
