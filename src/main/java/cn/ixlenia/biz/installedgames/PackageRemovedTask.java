/*
 * run reaches the application through the receiver's registrar and removes the package from the
 * InstalledGameManager. It sends the result as a Parcelable to the UI process before updating the
 * play-game order, so the UI hears of every removal, even of a package that was never tracked.
 */
package cn.ixlenia.biz.installedgames;

import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;

/**
 * Background part of a package-removed broadcast: drops the package from the installed-games
 * list, tells the UI process (PACKAGE_UNINSTALLED with the removed InstalledGameInfo) and takes
 * the package out of the play-game order.
 */
class PackageRemovedTask implements Runnable {
    final PackageChangeReceiver receiver;
    final String packageName;

    PackageRemovedTask(PackageChangeReceiver receiver, String packageName) {
        this.receiver = receiver;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        InstalledGameInfo removed = receiver.registrar.app.getInstalledGameManager()
                .removeInstalledGame(packageName);
        if (removed == null) {
            // Not a tracked game: the UI still learns which package went, without a game id.
            removed = new InstalledGameInfo();
            removed.packageName = packageName;
        }
        // The event is sent as the ordinal of its enum value, so both processes depend on the same
        // EventType order.
        BackProcMessenger.sendParcelable(EventType.PACKAGE_UNINSTALLED.ordinal(), removed);
        BusinessUtil.updatePlayGameSort(packageName, 0L, false);
    }
}
