/*
 * Body of one repeat run: when NetworkMonitor reports a network, it uploads installed packages,
 * and only if games are listed it reports them and requests game info. It clears repeatTaskRunning
 * after the try, even when an Exception was caught, so runRepeatableTasks can start the next run.
 */
package cn.ixlenia.biz.installedgames;

import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;

class RepeatTaskRunner implements Runnable {

    final InstalledGameManager manager;

    RepeatTaskRunner(InstalledGameManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            NetworkInfo clientNetType = NetworkMonitor.getNetworkType();
            if (clientNetType != NetworkInfo.UNAVAILABLE) {
                manager.uploadInstalledPackages();
                if (manager.installedGames.size() > 0) {
                    manager.reportInstalledGames(false);
                    manager.requestGameInfo(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        manager.repeatTaskRunning = false;
    }
}
