/*
 * Confirm handler for the install-mismatch prompt: it reaches the activity and download record
 * through the callback's task and passes both to MainActivity.openInstalledGame.
 */
package cn.ixlenia.activity;

import android.content.DialogInterface;

/** The mismatch prompt's confirm: opens the installed game all the same. */
class InstallMismatchListener implements DialogInterface.OnClickListener {
	final InstalledCheckCallback callback;

	InstallMismatchListener(InstalledCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity.openInstalledGame(callback.task.activity, callback.task.downloadRecord);
	}
}
