/*
 * Decides whether an installed game should be opened, then posts that decision as an
 * InstalledCheckCallback through BackgroundExecutor. When verifyMatch is false, openDirectly
 * passes through unchanged; otherwise the ids extracted from the installed info and from the
 * download record decide it.
 */
package cn.ixlenia.activity;

import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.JsonUtil;

class InstalledCheckTask implements Runnable {

	InstalledCheckTask(MainActivity activity, boolean openDirectly, boolean verifyMatch,
			InstalledGameInfo installedInfo, DownloadRecord downloadRecord) {
		this.activity = activity;
		this.openDirectly = openDirectly;
		this.verifyMatch = verifyMatch;
		this.installedInfo = installedInfo;
		this.downloadRecord = downloadRecord;
	}

	@Override
	public void run() {
		boolean currentOpen = openDirectly;
		if (verifyMatch) {
			// 判断已安装信息和下载记录是否匹配
			boolean match = false;
			String gameId1 = JsonUtil.extractId(installedInfo
					.extraInfo);
			String gameId2 = JsonUtil.extractId(downloadRecord.extraInfo);
			// Ids match when both are equal non-null strings or both are null: "12" and "12"
			// opens, null and null opens, "12" and null does not.
			if ((null != gameId1 && gameId1.equals(gameId2))
					|| (null == gameId1 && null == gameId2)) {
				match = true;
			} else {
				match = false;
			}
			currentOpen = match;
		}
		BackgroundExecutor.post(new InstalledCheckCallback(this, currentOpen));
	}

	final MainActivity activity;
	final boolean openDirectly;
	final boolean verifyMatch;
	final InstalledGameInfo installedInfo;
	final DownloadRecord downloadRecord;

}
