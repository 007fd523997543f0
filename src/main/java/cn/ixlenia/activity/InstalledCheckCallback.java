package cn.ixlenia.activity;

class InstalledCheckCallback implements Runnable {

	InstalledCheckCallback(InstalledCheckTask task,
			boolean currentOpen) {
		this.task = task;
		this.currentOpen = currentOpen;
	}

	@Override
	public void run() {
		// Loading is dismissed in both outcomes. A mismatch goes to showInstallMismatchDialog with an
		// InstallMismatchListener.
		task.activity.dismissLoading();
		if (!currentOpen) {
			MainActivity.showInstallMismatchDialog(
					task.activity,
					new InstallMismatchListener(this));
		} else {
			MainActivity.openInstalledGame(task.activity, task.downloadRecord);
		}
	}

	final InstalledCheckTask task;
	final boolean currentOpen;

}
