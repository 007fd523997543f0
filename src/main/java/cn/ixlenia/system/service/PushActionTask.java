/*
 * Runs one action delivered to NotificationsPushService, choosing its work by the action string
 * while the intent only has to be non-null. A connectivity change to Wi-Fi restarts the push alarm
 * at most once an hour and sets a preference flag. The periodic push action then processes pending
 * messages and requests notifications when the interval has nearly elapsed or that flag is set.
 * Other actions show a stored message, start the attention notices or hand the intent to a new
 * NetGameGiftNotifier. It reads and writes service.networkInfo and shared preferences, and catches
 * every Exception so that run never throws one.
 */
package cn.ixlenia.system.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.installedgames.NetGameGiftNotifier;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.model.pojo.PushMessage;
import cn.ixlenia.module.log.Logger;

class PushActionTask implements Runnable{
    /**
     * Supplies preferences, the stored network state, push timing fields, the message DAO and the
     * alarm helpers.
     */
    final NotificationsPushService service;
    final Intent intent;
    final String action;
    
    PushActionTask(NotificationsPushService service, Intent intent, String action)
    {
        this.service = service;
        this.intent = intent;
        this.action = action;
    }

    @Override
    public void run() {
        try{
        if (intent != null){
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                NetworkInfo info = NetworkMonitor.getNetworkType();
                // Fires only on a change from a non-Wi-Fi state to Wi-Fi, because networkInfo is
                // updated after every connectivity action, so repeated Wi-Fi broadcasts do not
                // fire again.
                if (info == NetworkInfo.WIFI && service.networkInfo != NetworkInfo.WIFI){
                    //从别的网络变成wifi啦                
                    long nowTime = System.currentTimeMillis();
                    long netStateChangeTime = service.app.getPreferences().getLong("netstate_changed_time", 0);
                    Logger.debug("noticelist>>>从别的网络变成wifi啦");
                    // 3600000 ms is one hour; for example, a change 30 minutes after the stored
                    // time is skipped, and one 61 minutes after it restarts the alarm.
                    if(nowTime - netStateChangeTime > 3600000L){  
                    	SharedPreferences.Editor e = service.app.getPreferences().edit();
                        e.putLong("netstate_changed_time", nowTime).commit();
                        //网络状态切换时间开始继续走 重置提醒 
                        service.startCheckTimeAlarm(service.app.getApplicationContext(), "cn.ixlenia.notifications.push", service.getAlarmInterval("cn.ixlenia.notifications.push"));
                             
                        Logger.debug("noticelist>>>重置定时器啦");
                        // The flag makes the next push action run its requests whatever the
                        // elapsed time.
                        e.putBoolean("notifications_push_network_state", true).commit(); 
                    }
                }
                service.networkInfo = info;
            
            } else if ("cn.ixlenia.notifications.push".equals(action)){
            	
            	
                Boolean networkState = service.app.getPreferences().getBoolean("notifications_push_network_state", false);           	            	
            	// Runs when never pushed (lastPushTime 0), when the flag is set, or when elapsed +
            	// interval/10 >= interval. For example, with an interval of 3,600,000 ms it runs
            	// once 3,240,000 ms have passed.
            	if(service.lastPushTime == 0 || (System.currentTimeMillis() - service.lastPushTime + service.pushInterval / 10 >= service.pushInterval) || networkState){           		
            		service.processPendingMessages();
            		service.requestNotifications();
            	}
            } else if ("cn.ixlenia.notifications.showNotification".equals(action)){
            	System.out.println("NOTIFICATION_TO_SHOW_TYPE==============================");
                // 判断是否安装了9game
				if (VestMode.isGameManagerInstalled()) {
					NineGameClientApplication.getInstance().recordLog("install ninegame client, not need to push notifications.");
					Logger.info("vest : install ninegame client, not need to push notifications.");
					return;
				}else{
					NineGameClientApplication.getInstance().recordLog("not install ninegame client");
					Logger.info("vest : not install ninegame client");
				}
                // Both extras default to 0, so an intent without showType takes the stored-message
                // path.
                Integer notifictionsCode = intent.getIntExtra("notifictionsCode", 0);
                int showType = intent.getIntExtra("showType", 0);
                Logger.debug("code===="+notifictionsCode);
                // showType 0 dispatches the stored message for the code only outside vest mode;
                // showType 1 shows the gift for the "_id" extra; other values do nothing.
                if (!VestMode.isVest() && 0 == showType) {
                    NineGameClientApplication.getInstance().recordLog("not install ninegame client, push normal notification");
                    Logger.info("vest : not install ninegame client, push normal notification");
                    PushMessage  msg = service.messageDao.getMessage(notifictionsCode);
                    if (msg != null) {
                    	service.dispatchMessage(msg);
                    }
                }
                if ( 1 == showType) {
                	int id = intent.getIntExtra("_id", 0);
                	NetGameGiftNotifier notifier = new NetGameGiftNotifier(service.app);
                	if (notifier != null) {                		
                		notifier.showGiftNotification(id);
                	}
                }
            } else if ("cn.ixlenia.notifications.reset.interval".equals(action)){
            	// Restarting the alarm through this action only takes effect when
            	// Logger.isDebuggable() is true.
            	if (Logger.isDebuggable()) {
            		service.startCheckTimeAlarm(service.app.getApplicationContext(), "cn.ixlenia.notifications.push", service.getAlarmInterval("cn.ixlenia.notifications.push"));
            	}
            } else if ("cn.ixlenia.notifications.showNetGameGift".equals(action)) {
            	// Each gift action builds a new notifier, so no notifier state carries over
            	// between runs.
            	NetGameGiftNotifier notifier = new NetGameGiftNotifier(service.app);
            	if (notifier != null) {
            		notifier.handleGiftIntent(intent);
            	}
            } else if ("cn.ixlenia.notifications.checkNetGameGiftTime".equals(action)) {
            	NetGameGiftNotifier notifier = new NetGameGiftNotifier(service.app);
            	if (notifier != null) {
            		notifier.refresh();
            	}
            } else if ("cn.ixlenia.notifications.showNetGameNotification".equals(action)) {
              // Attention notices start only when VestMode.isGameManagerInstalled() is false.
              if (!VestMode.isGameManagerInstalled()) {
                Logger.info("vest : not install ninegame client, check attention game event");
                PushNoticeManager.getInstance().start(service.app);
              } else {
                Logger.info("vest : install ninegame client, not need to push attention notification");
              }
            } else if ("cn.ixlenia.notifications.GetGiftInfoNotification".equals(action)) {
            	NetGameGiftNotifier notifier = new NetGameGiftNotifier(service.app);
            	if (notifier != null) {
            		notifier.onStartIntent(intent);
            	}
            }
        }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
}
