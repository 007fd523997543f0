/*
 * Runs application startup, with different steps for the main process and for other processes.
 * While holding the shared initLock, it sets initStarted, builds a LocalCacheStore with 100 * 1024
 * and loads it, then does process-specific setup. After releasing the lock, the main process
 * starts its modules, queues a QuickDownloadCheckTask and sends the index page requests. Other
 * processes start common and remote modules and then their services.
 */
package cn.ixlenia.app;

import cn.ixlenia.biz.installedgames.ReceiverRegistrar;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.cache.LocalCacheStore;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;

class AppInitTask implements Runnable {

    final NineGameClientApplication application;

    AppInitTask(NineGameClientApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        // Anything else synchronized on initLock waits until the cache is loaded and this
        // process-specific setup has finished.
        synchronized (NineGameClientApplication.initLock) {
            application.initStarted = true;
            application.cacheStore = new LocalCacheStore(100 * 1024);
            application.cacheStore.load();
            if (application.isMainProcess) {
                application.initMainProcessData();
                application.initMainProcessManagers();
                application.initMainProcessSettings();

            } else {
                // Non-main processes register receivers twice over: once through the application
                // with true, then through a new ReceiverRegistrar kept on the application.
                application.registerReceivers(true);
                application.receiverRegistrar = new ReceiverRegistrar();
                application.receiverRegistrar.registerReceivers();
            }
        }
        if (application.isMainProcess) {
            application.initDownloadModule();
            application.initAccountModule();
            application.initPushModule();
            application.initUpgradeModule();
            application.initStatModule();
            // The statistic SDK is started only when VestMode.isVestRestricted(3) returns true.
            if (VestMode.isVestRestricted(3)) {
                application.initStatisticSdk();
            }
            application.initCommonModules();
            application.registerInstallReceiver(application.installReceiver);
            // The check runs on the background executor and gets this task so it can reach the
            // application.
            BackgroundExecutor.execute(new QuickDownloadCheckTask(this));

            Logger.log("start get index page data");
            // Eight index requests are sent one after another, each with the application passed as
            // the second argument.
            application.getRequestManager().request(ApiUrls.indexBanners(), application);
            application.getRequestManager().request(ApiUrls.indexRecommends(), application);
            application.getRequestManager().request(ApiUrls.indexHotGames(), application);
            application.getRequestManager().request(ApiUrls.indexNewGames(), application);
            application.getRequestManager().request(ApiUrls.indexGifts(), application);
            application.getRequestManager().request(ApiUrls.indexActivities(), application);
            application.getRequestManager().request(ApiUrls.indexRankings(), application);
            application.getRequestManager().request(ApiUrls.indexTopics(), application);

        } else {
            application.initCommonModules();
            application.initRemoteDownloadModule();
            application.initRemoteNotifications();
            application.initRemoteStat();
            // Services are started before they are bound.
            application.serviceManager.startServices();
            application.serviceManager.bindServices();

        }
    }

}
