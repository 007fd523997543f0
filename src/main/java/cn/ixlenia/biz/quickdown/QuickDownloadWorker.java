/*
 * Background task that turns each downloaded APK file into a detail page. For each file in list
 * order, it parses type and game id from the file name, prepends the id token to the pending
 * preference and calls launchDetailPage. It then reports a stat event ending in 0 and deletes the
 * file.
 */
package cn.ixlenia.biz.quickdown;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.stat.EventStatReporter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

class QuickDownloadWorker implements Runnable {
	QuickDownloadWorker(QuickDownloadManager manager, List files) {
		super();
		this.manager = manager;
		this.files = files;
	}

	final QuickDownloadManager manager;
	final List files;

	@Override
	public void run() {
		try {
			for (Iterator iterator = files.iterator(); iterator.hasNext();) {

				File file = (File)iterator.next();
				// file name: <prefix>_<type>_<gameId>.apk
				String fileName = QuickDownloadManager.stripExtension(file.getName());
				// For ninegame_1_123 the split gives ninegame, 1 and 123, so the type is 1 and the
				// game id is 123.
				String parts[] = fileName.split("_");
				QuickDownloadInfo info = new QuickDownloadInfo();
				info.type = Integer.parseInt(parts[1]);
				info.gameId = Integer.parseInt(parts[2]);

				NineGameClientApplication gameApp = NineGameClientApplication.getInstance();
				// Prepends the token without checking whether the id is already stored, unlike
				// queueQuickDownload.
				String savedGames = QuickDownloadManager.gameIdToken(info.gameId);
				savedGames += gameApp.getPreferences().getString("pref_key_from_notifictions_browser", "");
				gameApp.getPreferences().edit().putString("pref_key_from_notifictions_browser", savedGames).commit();

				manager.launchDetailPage(info);
				EventStatReporter.getInstance().count("detail_game`xqy_gsxz`" + info.gameId + "`0");
				// The file is deleted only after its page has been launched. A parse failure ends
				// the loop and leaves the rest of the files in place.
				file.delete();


				// Pauses half a second between files. An interrupt ends the loop early.
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
