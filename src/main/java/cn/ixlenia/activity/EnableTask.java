/*
 * Runnable that asks the activity's menu controller to check for updates, passing true.
 */
package cn.ixlenia.activity;

class EnableTask implements Runnable {

	EnableTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.menuController.checkForUpdate(true);
	}

	final MainActivity activity;

}
