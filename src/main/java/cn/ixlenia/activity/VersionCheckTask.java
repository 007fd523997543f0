/*
 * Polls every two seconds until the activity's initFinished flag is set, then checks for updates
 * with false.
 */
package cn.ixlenia.activity;

import cn.ixlenia.module.log.Logger;

class VersionCheckTask implements Runnable {

	VersionCheckTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		Logger.log("checkNewVersion>>>" + activity.initFinished);

		// 轮询等待初始化完成后再检查新版本
		while (!activity.initFinished) {
			Logger.log("checkNewVersion>>while>" + activity.initFinished);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Reached only after initFinished became true.
		activity.menuController.checkForUpdate(false);

	}

	final MainActivity activity;

}
