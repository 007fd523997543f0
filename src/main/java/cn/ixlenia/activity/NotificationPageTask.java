/*
 * Handles a notification tap: after a half-second pause it stores the notification id and a source
 * flag in the app's shared preferences, then asks the activity's event center to switch page. The
 * target page is chosen by substrings of the url, tested in order, so a url containing both
 * pageType=fullscreen and game_detail goes to the fullscreen page.
 */
package cn.ixlenia.activity;

import android.content.SharedPreferences;

import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.app.PageIds;

class NotificationPageTask implements Runnable {

	NotificationPageTask(MainActivity activity, int notificationId, String url,
			int alarmType) {
		this.activity = activity;
		this.notificationId = notificationId;
		this.url = url;
		this.alarmType = alarmType;
	}

	@Override
	public void run() {
		try {
			// An interrupt only prints a stack trace; the task then carries on without the full
			// delay.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor edit = activity.appEnv.getPreferences().edit();
		// 保存通知id
		edit.putInt("pref_key_from_notifictions_id", notificationId)
				.commit();
		// 判断类型，不同的类型判断不同的内容
		if (url.contains("pageType=fullscreen")) {
			// 全屏页
			edit.putBoolean("pref_key_from_notifictions_special",
					true).commit();
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_FULLSCREEN_COMMON, url), 3);
		} else if (url.contains("game_detail")
				|| url.contains("pagetype=01")) {
			// 游戏详情
			if (ALARM_TYPE_NONE != alarmType) {
				// A given alarm type is stored instead of the detail flag; ALARM_TYPE_NONE (-1)
				// marks its absence.
				edit.putInt(
						"pref_key_from_notifictions_alarm_type_detail",
						alarmType).commit();
			} else {
				edit.putBoolean("pref_key_from_notifictions_detail",
						true).commit();
			}
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_GAME_DETAIL, url), 3);
		} else if (url.contains("game_article")
				|| url.contains("pagetype=04")) {
			// 游戏文章
			if (ALARM_TYPE_NONE != alarmType) {
				edit.putInt(
						"pref_key_from_notifictions_alarm_type_detail",
						alarmType).commit();
			} else {
				edit.putBoolean("pref_key_from_notifictions_detail",
						true).commit();
			}
			// Article urls reuse the detail preference keys but open the special download page.
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_SPECIAL_DOWNLOAD, url), 3);
		} else {
			// 其他跳转到专题页
			edit.putBoolean("pref_key_from_notifictions_special",
					true).commit();
			// Any url that matched none of the earlier substrings lands here.
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_SPECIAL, url), 3);
		}
	}

	/**
	 * Sentinel alarmType meaning the notification carries no alarm type.
	 */
	private static final int ALARM_TYPE_NONE = -1;

	final MainActivity activity;
	final int notificationId;
	final String url;
	final int alarmType;

}
