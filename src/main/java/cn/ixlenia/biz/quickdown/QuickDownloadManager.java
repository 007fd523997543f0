/*
 * Turns downloaded APK files and local HTTP requests into opened game detail pages. scanDownloads
 * looks in several download folders and fills apkFiles, then sets scanDone. flushPending waits for
 * scanDone, sorts the files oldest first and hands them to a QuickDownloadWorker, which calls
 * launchDetailPage once per file. launchDetailPage queues a placeholder in pendingGames, and
 * onGameDetailLoaded fills in each placeholder's info and opens the pages. Queued and shown game
 * ids are kept in shared preference strings as underscore-delimited tokens built by gameIdToken.
 */
package cn.ixlenia.biz.quickdown;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;

import cn.ixlenia.app.PageIds;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.module.download.PageNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickDownloadManager {
	/**
	 * Files collected by collectApkFiles. flushPending sets this to null after passing the list to
	 * the worker.
	 */
	private List apkFiles = new ArrayList();

	/**
	 * JSON entries holding gameId and gameInfo. launchDetailPage adds them with an empty gameInfo,
	 * and onGameDetailLoaded fills them in and clears the list.
	 */
	private List pendingGames = new ArrayList();

	/**
	 * Cleared at the start of scanDownloads and set on every exit path, and flushPending polls it.
	 */
	private boolean scanDone = false;


	private static QuickDownloadManager instance = null;

	/**
	 * The lazily created singleton is guarded by the class lock, so concurrent first calls still
	 * share one instance.
	 */
	public static synchronized QuickDownloadManager getInstance() {
		if (instance == null) {
			instance = new QuickDownloadManager();
		}
		return instance;
	}




	/**
	 * Returns true only when this call found at least one matching file. The scan repeats on every
	 * call until the pref_quick_downloaded flag is stored. flushPending stores that flag only when
	 * it had files to hand off.
	 */
	public boolean scanDownloads() {
		scanDone = false;
		boolean result = false;
		NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
		SharedPreferences preferences = gameApp.getPreferences();
		boolean isScanned = preferences.getBoolean("pref_quick_downloaded", false);
		if (!isScanned) { // scan only once
			List dirs = new ArrayList();
			String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			String UCDownloads = Environment.getExternalStoragePublicDirectory("UCDownloads").getAbsolutePath();
			String qihu = Environment.getExternalStoragePublicDirectory("360Browser/download").getAbsolutePath();
			String qq = Environment.getExternalStoragePublicDirectory("QQBrowser").getAbsolutePath();
			String qq2 = Environment.getExternalStoragePublicDirectory("download").getAbsolutePath();
			String baidu = Environment.getExternalStoragePublicDirectory("baidu/flyflow/downloads").getAbsolutePath();
			dirs.add(download);
			dirs.add(UCDownloads);
			dirs.add(qihu);
			dirs.add(qq);
			dirs.add(qq2);
			dirs.add(baidu);
			// Folders that do not exist have no children, so collectApkFiles skips them.
			for (Iterator iterator = dirs.iterator(); iterator.hasNext(); ) {
				String path = (String)iterator.next();
				File dir = new File(path);
				collectApkFiles(dir);
			}
			if ((apkFiles != null) && (apkFiles.size() > 0)) {
				Logger.log("有高速下载啦～～～"+"count="+apkFiles.size());
				result = true;
				scanDone = true;
			} else {
				scanDone = true;
			}
		} else {
			scanDone = true;
		}
		return result;
	}


	/**
	 * Blocks the calling thread, sleeping 100 ms per check, until scanDownloads finishes.
	 * scanDownloads must run, usually on another thread, or this never returns.
	 */
	public void flushPending() {
		while (scanDone != true) {
			SystemClock.sleep(100);
		}
		if ((apkFiles != null) && (apkFiles.size() > 0)) {
			// Ascending modified time means the worker opens the oldest download first.
			Collections.sort(apkFiles, new FileModifiedComparator(this));
			NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
			SharedPreferences preferences = gameApp.getPreferences();
			// The flag is stored before the handoff, so later scanDownloads calls skip the folder
			// scan.
			preferences.edit().putBoolean("pref_quick_downloaded", true).commit();
			BackgroundExecutor.execute(new QuickDownloadWorker(this, apkFiles));
			// The worker keeps its own reference to the list, so dropping this field does not
			// affect the running task.
			this.apkFiles = null;
		}
	}


	/**
	 * With nothing pending, the loaded game is opened at once. Otherwise its info goes into the
	 * matching placeholder, and every pending page opens only after no other placeholder is still
	 * empty.
	 */
	public void onGameDetailLoaded(JSONObject gameInfo) {
		if (pendingGames == null || pendingGames.size() == 0) {
			Logger.log("====fffff="+gameInfo);
			try {
				JSONObject json = new JSONObject();
				json.put("gameInfo", gameInfo);
				json.put("gameId", gameInfo.getJSONObject("base").getInt("gameId"));
				openDetailPage(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				int count = 0;
				int gameId = 0;
				gameId = gameInfo.getJSONObject("base").getInt("gameId");
				if (pendingGames != null && pendingGames.size() > 0) {
					for (Iterator iterator = pendingGames.iterator(); iterator.hasNext();) {
						JSONObject json = (JSONObject)iterator.next();
						if (json.has("gameId") && json.getInt("gameId") == gameId) {
							json.put("gameInfo", gameInfo);
						} else if (json.getJSONObject("gameInfo").length() == 0) {
							count++;
						}
					}
				}
				// open the pages only once every pending game has its info
				if (count == 0) {
					if (pendingGames != null && pendingGames.size() > 0) {
						// Walks the list backwards, so the most recently queued game opens first.
						// For example, pending [A, B] opens B and then A.
						for (int x = pendingGames.size() - 1; x > -1; x--) {
							JSONObject json = (JSONObject)pendingGames.get(x);
							openDetailPage(json);
						}
					}
					// Clearing here means the next onGameDetailLoaded with nothing pending takes
					// the open-at-once branch.
					pendingGames.clear();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void openDetailPage(JSONObject json) {
		try {
			// Tags the navigation with stat info that includes the game id. A gameId missing from
			// the JSON throws and the page is not opened.
			PageNavigator.navigate(BusinessUtil.buildGameInfoWithStat(json,
					StatHelper.buildStatInfo("btn_down", "xqy_gsxz", "" + json.getInt("gameId"), "")), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Looks only at the direct children of the folder. Subdirectories are logged and never
	 * entered.
	 */
	private void collectApkFiles(File file) {
		if (file == null) {
			return;
		}
		try {
			File children[] = file.listFiles();
			if (children != null && children.length > 0) {
				File entries[] = children;
				int length = entries.length;
				for (int i = 0; i < length; i++) {
					File child = entries[i];
					if (child.isDirectory()) {
						Logger.log("file>>>file.isDirectory()==="+child.getPath());
					} else if (child.getName().startsWith(FILE_PREFIX) && Pattern.matches("^(.*)_(\\d)_(\\d+)(.apk)$", child.getName())) {
						String fileName = stripExtension(child.getName());
						String parts[] = fileName.split("_");
						// Requires at least three underscore-separated parts, because the worker
						// reads parts[1] as the type and parts[2] as the game id.
						if (parts != null && parts.length >= 3) {
							apkFiles.add(child);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {}
	}



	/**
	 * Public, static and not final, so a change here alters which files collectApkFiles accepts.
	 */
	public static String FILE_PREFIX = "ninegame_";

	/**
	 * Appends the token without checking whether it is already there. Repeated calls leave
	 * duplicates, and unmarkBrowserShown removes all of them.
	 */
	public static void markBrowserShown(int gameId) {
		SharedPreferences sharedPreferences = NineGameClientApplication.getInstance().getPreferences();
		String shownFlags = sharedPreferences.getString("pref_key_from_notifictions_browser_showed", "");
		sharedPreferences.edit().putString("pref_key_from_notifictions_browser_showed", shownFlags+ gameIdToken(gameId)).commit();
	}

	public static boolean isBrowserShown(int gameId) {
		SharedPreferences sharedPreferences = NineGameClientApplication.getInstance().getPreferences();
		String shownFlags = sharedPreferences.getString("pref_key_from_notifictions_browser_showed", "");
		Logger.log("isGameIdForQuickDownload-===3=="+shownFlags);
		// The underscores on both sides of the token stop partial matches. For example, id 12
		// looks for _12_, which does not occur in _112_.
		if (null != shownFlags && shownFlags.length() > 1 && shownFlags.contains(gameIdToken(gameId))) {
			return true;
		} else {
			return false;
		}
	}

	public static void unmarkBrowserShown(int gameId) {
		NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
		SharedPreferences sharedPreferences = gameApp.getPreferences();
		String shownFlags = sharedPreferences.getString("pref_key_from_notifictions_browser_showed", "");
		shownFlags = shownFlags.replace(gameIdToken(gameId), "");
		gameApp.getPreferences().edit().putString("pref_key_from_notifictions_browser_showed", shownFlags).commit();
		Logger.log("isGameIdForQuickDownload-===2=="+gameApp.getPreferences().getString("pref_key_from_notifictions_browser_showed", ""));
	}

	public static boolean isPendingQuickDownload(int gameId) {
		SharedPreferences sharedPreferences = NineGameClientApplication.getInstance().getPreferences();
		String games = sharedPreferences.getString("pref_key_from_notifictions_browser", "");
		Logger.log("isGameIdForQuickDownload-===1=="+games);
		if (null != games && games.length() > 1 && games.contains(gameIdToken(gameId))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when this game's token is at the front of the string, which means it was the last
	 * id prepended.
	 */
	public static boolean hasPendingQuickDownloadPrefix(int gameId) {
		SharedPreferences sharedPreferences = NineGameClientApplication.getInstance().getPreferences();
		String games = sharedPreferences.getString("pref_key_from_notifictions_browser", "");
		if (null != games && games.length() > 1 && games.startsWith(gameIdToken(gameId))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every occurrence of the token and also clears the game's shown mark.
	 */
	public static void clearPendingQuickDownload(int gameId) {
		NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
		SharedPreferences sharedPreferences = gameApp.getPreferences();
		String savedGames = sharedPreferences.getString("pref_key_from_notifictions_browser", "");
		savedGames = savedGames.replace(gameIdToken(gameId), "");
		gameApp.getPreferences().edit().putString("pref_key_from_notifictions_browser", savedGames).commit();
		unmarkBrowserShown(gameId);
		Logger.log("isGameIdForQuickDownload-===2=="+gameApp.getPreferences().getString("pref_key_from_notifictions_browser", ""));
	}

	/**
	 * Cuts the text from the last dot onward, so a.b.apk becomes a.b. Null, empty or dotless input
	 * is returned unchanged.
	 */
	public static String stripExtension(String s) {
		if (s != null && s.length() > 0) {
			int dotIndex = s.lastIndexOf('.');
			if (dotIndex > -1 && dotIndex < s.length()) {
				return s.substring(0, dotIndex);
			}
		}
		return s;
	}

	public void launchDetailPage(QuickDownloadInfo info) {
		NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
		Logger.log("startMainActivity");
		// Only type 1 does anything. Other types add no pending entry and open no page.
		switch (info.type) {
			case 1:
				try {
					JSONObject json = new JSONObject();
					json.put("gameId", info.gameId);
					json.put("gameInfo", new JSONObject());
					// This placeholder has an empty gameInfo, which onGameDetailLoaded counts as
					// still waiting.
					pendingGames.add(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Builds a local file URL for detail.html under the app's HTML root, then passes
				// it through the app's URL builder.
				String urlString = "file://" + gameApp.getHtmlRoot() + "/game/detail.html?gameId=" + info.gameId;
				urlString = gameApp.getUrlBuilder().build(urlString);
				PageJumper.openQuickDownloadPage(PageIds.PAGE_ID_GAME_DETAIL, urlString);
				break;
		}

	}

	/**
	 * Prepends the game's token only if it is absent, clears the shown mark so the game counts as
	 * not yet shown, and opens its page. The stat event ends in 1, while the worker's ends in 0.
	 */
	public void queueQuickDownload(QuickDownloadInfo info) {
		NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
		SharedPreferences sharedPreferences = gameApp.getPreferences();
		String games = sharedPreferences.getString("pref_key_from_notifictions_browser", "");
		if (!games.contains(gameIdToken(info.gameId))) {
			games = gameIdToken(info.gameId) + games;
		}
		gameApp.getPreferences().edit().putString("pref_key_from_notifictions_browser", games).commit();
		unmarkBrowserShown(info.gameId);
		launchDetailPage(info);
		EventStatReporter.getInstance().count("detail_game`xqy_gsxz`" + info.gameId + "`1");
	}

	/**
	 * Wraps the id in underscores, so 123 becomes _123_.
	 */
	public static String gameIdToken(int gameId) {
		return "_" + gameId + "_";
	}

}
