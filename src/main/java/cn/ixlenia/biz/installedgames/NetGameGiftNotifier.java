/*
 * Schedules and shows notifications for booked gift events kept in the notification table.
 * refreshAlarm drops past rows, takes the earliest remaining one and sets two alarms. The show
 * alarm fires at the row's time. An earlier info alarm leads to onStartIntent, which requests the
 * text (request 3701) and either saves title and body or deletes the row. showGiftNotification
 * posts the row, deletes it and schedules the next. refresh asks the server about start time
 * changes of booked scenes (request 3601) and rewrites stored times. currentGift, pendingId and
 * giftList carry state from a request to its callback, so each callback depends on its request
 * having been sent from this same instance.
 */
package cn.ixlenia.biz.installedgames;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.biz.notification.NotificationBuilder;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.BookGiftDao;
import cn.ixlenia.model.database.NotificationDao;
import cn.ixlenia.model.pojo.BookGift;
import cn.ixlenia.model.pojo.GameEvent;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * net game gift notifications manager
 */
public class NetGameGiftNotifier implements cn.ixlenia.lib.datadroid.requestmanager.RequestListener {
	/**
	 * 60 * 1000 ms, one minute; it is read through withAdvance.
	 */
	private static final Integer ADVANCE_MILLIS = 60 * 1000;
	private Context context;
	/**
	 * Set only in onStartIntent; handleSceneResponse deletes through it, so the 3701 callback
	 * depends on onStartIntent having run first.
	 */
	private NotificationDao giftDao;
	/**
	 * Booked gift table, fetched at construction; it may be null, which loadGiftById and
	 * requestScenesSync check.
	 */
	private BookGiftDao sceneDao = DaoFactory.getDao(BookGiftDao.class);

	/**
	 * Raw list of BookGift rows saved by requestScenesSync; handleTimeChanges walks it to match
	 * the server's reply.
	 */
	private List giftList;
	private int pendingId;
	/**
	 * Row loaded in onStartIntent; handleSceneResponse fills its title and body and writes it
	 * back.
	 */
	private GameEvent currentGift;

	public NetGameGiftNotifier(Context context) {
		this.context = context;
	}

	/**
	 * Runs when the info alarm from setGiftAlarm fires. It reads the row id from the _id extra
	 * (default 0), loads that row and requests its text.
	 */
	public void onStartIntent(Intent intent) {
		giftDao = DaoFactory.getDao(NotificationDao.class);
		if (giftDao != null) {
			pendingId = intent.getIntExtra("_id", 0);
			currentGift = giftDao.getById(pendingId);
			requestSceneInfo();
		}
	}

	private void requestSceneInfo() {
		try {
			JSONObject sceneJson = new JSONObject();
			sceneJson.put("sceneId", currentGift.targetId);
			// Sends the stored time plus 30 minutes. updateStartTime stores server times minus 30
			// minutes, so a server start of 5,000,000 is stored as 3,200,000 and sent back as
			// 5,000,000.
			sceneJson.put("getStarttime", currentGift.time + 30 * 60 * 1000);
			JSONArray sceneIds = new JSONArray();
			sceneIds.put(sceneJson);
			String deviceId = BusinessUtil.getDeviceIMEI(context);
			if (deviceId == null)
				deviceId = "";
			int versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			// The reply comes back through onRequestFinished or onRequestError, which route type
			// 3701 to handleSceneResponse.
			NineGameClientApplication.getInstance().getRequestManager()
					.execute(ApiUrls.getSceneMessageRequest(sceneIds.toString(), deviceId, versionCode), this);
		} catch (Exception e) {
			// Failures here are only printed. Nothing is deleted or rescheduled on this path.
			e.printStackTrace();
		}
	}

	/**
	 * Data is a JSON object keyed by the scene id as a string, and msg holds title and body. If
	 * the response is null, the key is missing or the title is empty, the row is deleted and the
	 * alarms are rebuilt. A successful update leaves the existing show alarm in place.
	 */
	private void handleSceneResponse(Bundle response) {
		boolean updated = false;
		if (response != null) {
			try {
				JSONObject data = new JSONObject(response.getString("data"));
				data = data.getJSONObject(String.valueOf(currentGift.targetId));
				if (data.has("msg")) {
					JSONObject msg = data.getJSONObject("msg");
					// A missing title becomes an empty string, and isNotificationEmpty then treats
					// the row as empty, so it is deleted.
					currentGift.title = msg.has("title") ? msg.getString("title") : "";
					currentGift.body = msg.has("body") ? msg.getString("body") : "";
					NotificationDao dao = DaoFactory
							.getDao(NotificationDao.class);
					if (dao != null && !isNotificationEmpty(currentGift)) {
						EventStatReporter.getInstance().report("noti_receive`yd_lbfh`"+currentGift.targetId+"`");
						dao.updateById(currentGift);
						updated = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!updated) {
			giftDao.deleteById(pendingId);
			refreshAlarm();
		}
	}

	/**
	 * Subtracts 30 minutes before storing and passes 0 as the third argument. A start of 5,000,000
	 * is stored as 3,200,000.
	 */
	private void updateStartTime(long sceneId, long startTime) {
		NotificationDao dao = DaoFactory
				.getDao(NotificationDao.class);
		if(dao != null){
			dao.updateGetGiftTime(sceneId, startTime - 30 * 60 * 1000, 0);
		}
	}

	/**
	 * With no future row left, the show alarm is cancelled.
	 */
	public void refreshAlarm() {
		GameEvent nextGift = findNextPendingGift();
		if (nextGift != null) {
			setShowAlarm(nextGift.time, nextGift.id);
			// The info alarm comes before the show alarm, so the title and body are fetched before
			// the row is shown.
			setGiftAlarm(withAdvance(nextGift.time), nextGift.id);
		} else {
			cancelAlarm();
		}
	}

	private void setGiftAlarm(long triggerAtMillis, int id) {
		Intent intent = NotificationBuilder.createIntent(context,"cn.ixlenia.notifications.GetGiftInfoNotification","GetGiftInfo");
		intent.putExtra("_id", id);
		// FLAG_UPDATE_CURRENT reuses any matching pending broadcast and swaps in the new _id
		// extra. AlarmManager.set on that same PendingIntent replaces its earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
	}

	/**
	 * Subtracts the amount JsonUtil.getInt derives from ADVANCE_MILLIS. If that amount is 60000,
	 * an event at 1,000,000 gets its info alarm at 940,000.
	 */
	private long withAdvance(long timeInMillis) {
		return timeInMillis - JsonUtil.getInt(ADVANCE_MILLIS);
	}
	
	/**
	 * Deletes rows whose time is at or before now, one by one, re-reading the earliest each time.
	 * Returns null if the DAO is missing or no future row is left.
	 */
	private GameEvent findNextPendingGift() {
		GameEvent earliest = null;
		NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
		if (dao != null){
			earliest = dao.getEarliest();
			// drop entries whose time has already passed
			while (earliest != null
					&& earliest.time <= System.currentTimeMillis()) {
				dao.deleteById(earliest.id);
				earliest = dao.getEarliest();
			}
			if (earliest != null) {
				return earliest;
			}
		}
		return null;
	}

	public void showGiftNotification(int id) {
		NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
		GameEvent notification = dao.getById(id);
		// In vest mode only a missing row or alarm types 0 and 2 go on. Other types return here
		// without deleting the row or rescheduling.
		if (VestMode.isVest()) {
			if(notification == null || notification.alarmType == 0 || notification.alarmType == 2){
				Logger.info("vest : vest status, not install ninegame client, push get_gift and gift alarm");
			} else {
				Logger.info("vest : vest status, not install ninegame client, not push get_gift and gift alarm");
				return;
			}
		} else {
			Logger.info("vest : not vest status, not install ninegame client, push all netgame notifications");
		}
		// A row with no title is not shown, but it is still deleted below and the next alarm is
		// set.
		if (!isNotificationEmpty(notification)) {
			Logger.debug("notify Time  " + notification.time );
			Notification n = buildNotification(notification, id);
			NineGameClientApplication.getInstance().getNotificationManager()
					.notify(id, n);
			// Type 1 rows also push their body into the game summary.
			if(notification.alarmType == 1){
				PushNoticeManager.getInstance().updateGameSummary(notification.gameId, notification.body);
			}
			reportNotificationShown(notification);
		}
		if (dao != null) {
			dao.deleteById(id);
		}
		refreshAlarm();
	}

	/**
	 * Whether the notification has no title
	 */
	public boolean isNotificationEmpty(GameEvent notification) {
		// null counts as empty.
		return notification == null ? true : TextUtils.isEmpty(notification.title);
	}

	private void reportNotificationShown(GameEvent notification) {
		// Types 0 and 1 are reported with different stat tags; other types are not reported.
		switch (notification.alarmType) {
		case 0:
			EventStatReporter.getInstance().report("noti_display`yd_lbfh`"+notification.targetId+"`");
			break;
		case 1:
			EventStatReporter.getInstance().report("noti_display`gz_kc`"+notification.targetId+"`");
			break;
		default:
			break;
		}
	}

	private Notification buildNotification(GameEvent notification, int id) {
		// Uses the default sound and vibration; the row id and the notify id are both passed
		// through.
		return NotificationBuilder.build(context, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.url,
				notification.title, notification.body, notification.id,
				id, notification.alarmType, notification.targetId,notification.gameId);
	}

	/**
	 * Maps a booked gift row to a type 0 event whose url opens the gift detail page and whose time
	 * is the scene's start time. Returns null if the DAO is missing or the id is not found.
	 */
	private GameEvent loadGiftById(int id) {
		GameEvent notification = null;
		if (sceneDao != null) {
			BookGift scene = sceneDao.getById(id);
			if (scene != null) {
				notification = new GameEvent();
				notification.alarmType = 0;
				notification.targetId = scene.sceneId;
				notification.url = "/gift/detail.html?sceneId=" + scene.sceneId + "&gameId=" + scene.gameId + "&pagetype=game_article";
				notification.time = scene.startTime;
			}
		}
		return notification;
	}

	
	/**
	 * NotificationType 0 inserts, 1 deletes by target and type, and 2 updates the time. Any other
	 * value changes nothing but still refreshes the alarms. Ids not found in the booked gift table
	 * are skipped.
	 */
	public void handleGiftIntent(Intent intent) {
		int type = intent.getIntExtra("NotificationType", 0);
		ArrayList<Integer> ids = intent.getIntegerArrayListExtra("_Ids");
		 
		NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
		if (dao != null) {
			if (0 == type) {
				for (Integer id : ids) {
					GameEvent gift = loadGiftById(id);
					if (gift != null) {						
						dao.insert(gift);
					}
				}
			} else if (1 == type) {
				for (Integer id : ids) {
					GameEvent gift = loadGiftById(id);
					if (gift != null) {
						dao.deleteByTargetAndType(gift.targetId, gift.alarmType);
					}
				}
			} else if (2 == type) {
				for (Integer id : ids) {
					GameEvent gift = loadGiftById(id);
					if (gift != null) {
						Logger.debug("tartgetid: "+gift.targetId+"alarmType: "+gift.alarmType);
						// Passes the scene's start time unchanged, unlike updateStartTime, which
						// subtracts 30 minutes.
						dao.updateGetGiftTime(gift.targetId, gift.time,gift.alarmType);
					}
				}
			}
			refreshAlarm();
		}
	}

	private void setShowAlarm(long triggerAtMillis, int id) {	
		Logger.debug("showTime: "+triggerAtMillis+"_id"+id);
		Intent intent = NotificationBuilder.createIntent(context,"cn.ixlenia.notifications.showNotification","NetGameNotifications");
		intent.putExtra("_id", id);
		intent.putExtra("showType", 1);
		intent.putExtra("request", "notifictions_jump_to_page");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
	}

	/**
	 * Intent matching ignores extras, so leaving out _id still finds the show broadcast set by
	 * setShowAlarm.
	 */
	private void cancelAlarm() {
		Intent intent = NotificationBuilder.createIntent(context,"cn.ixlenia.notifications.showNotification","NetGameNotifications");
		intent.putExtra("request", "notifictions_jump_to_page");
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
	}
	
	/**
	 * Sends the request asynchronously; the stored times change later, in handleTimeChanges.
	 */
	public void refresh() {
		requestScenesSync();
	}	

	private void requestScenesSync() {
		try {
			if (sceneDao != null) {
				 giftList = sceneDao.getAll();
					 JSONArray sceneIds = new JSONArray();
					 for(BookGift gift:(List<BookGift>)giftList) {
						 // Only gifts with a non-zero status are asked about. If none qualify, no
						 // request is sent.
						 if(gift.status != 0) {
							 JSONObject sceneJson = new JSONObject();
							 sceneJson.put("sceneId", gift.sceneId);
							 sceneJson.put("getStarttime", gift.startTime + 30 * 60 * 1000);
							 sceneIds.put(sceneJson);
						 }
					}
					 if(sceneIds.length() != 0) {
							String deviceId = BusinessUtil.getDeviceIMEI(context);
							if (deviceId == null)
								deviceId = "";
							int versionCode = context.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).versionCode;
							NineGameClientApplication.getInstance().getRequestManager()
									.execute(ApiUrls.getSceneTimeRequest(sceneIds.toString(), deviceId, versionCode), this);
					 }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each saved gift whose entry has timeChanged true, stores the new start time minus 30
	 * minutes, then rebuilds the alarms. Gifts with no entry, such as status 0 ones, are skipped.
	 * A null response changes nothing.
	 */
	private void handleTimeChanges(Bundle response) {		
		if (response != null) {
			try {
				JSONObject data = new JSONObject(
						response.getString("data"));
				if (data != null) {
					for(BookGift gift:(List<BookGift>)giftList) {
						JSONObject changeInfo = data.optJSONObject(String.valueOf(gift.sceneId));
						// getBoolean throws if timeChanged is missing; that ends the loop and
						// skips refreshAlarm.
						if(changeInfo != null && changeInfo.getBoolean("timeChanged")) {
							long sceneId = gift.sceneId;
							long startTime = JsonUtil.getLong(changeInfo,"getStarttime");
							updateStartTime(sceneId, startTime);
						}
					}
					refreshAlarm();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle response) {
		switch (request.getRequestType()) {
		case 3601:
			handleTimeChanges(response);
			break;
		case 3701:
			handleSceneResponse(response);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestError(Request request, Bundle response,
			int resultCode, int responseCode) {
		switch (request.getRequestType()) {
		case 3601:
			handleTimeChanges(response);
			break;
		case 3701:
			handleSceneResponse(response);
			break;
		default:
			break;
		}
	}
}
