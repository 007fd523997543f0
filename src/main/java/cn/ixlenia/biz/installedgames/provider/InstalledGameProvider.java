/*
 * getAll chooses where the data comes from, and get and isInstalled both read through it, so every
 * call fetches the map again, over the binder when the remote service is used.
 */
package cn.ixlenia.biz.installedgames.provider;

import android.os.RemoteException;

import java.util.Iterator;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.ipc.MessengerClient;
import cn.ixlenia.module.ipc.PreferenceService;
import cn.ixlenia.module.log.Logger;

/**
 * Read access to the installed games kept by this process's InstalledGameManager, keyed by
 * package name. The background process serves it to the UI over PreferenceService.
 */
public class InstalledGameProvider {

    private final NineGameClientApplication app;

    public InstalledGameProvider(NineGameClientApplication app) {
        this.app = app;
    }

    /**
     * The package-name map of InstalledGameInfo: this process's live map, or in the UI process the
     * background process's, over the binder once it is connected.
     */
    public Map getAll() {
        // Only the main process asks the remote service. Other processes, and the main process
        // while it is not connected or after a RemoteException, fall back to the local
        // InstalledGameManager map.
        PreferenceService remote = app.isMainProcess() ? MessengerClient.getRemoteService() : null;
        if (remote != null) {
            try {
                return remote.getAllInstalledGames();
            } catch (RemoteException e) {
                Logger.printError(e);
            }
        }
        return app.getInstalledGameManager().getGamesByPackage();
    }

    public InstalledGameInfo get(String pkgName) {
        // Null when the package is not in the map.
        return (InstalledGameInfo) getAll().get(pkgName);
    }

    public boolean isInstalled(int gameId) {
        // A linear scan of all values that returns true at the first matching gameId; an empty map
        // gives false.
        for (Iterator it = getAll().values().iterator(); it.hasNext(); ) {
            if (((InstalledGameInfo) it.next()).gameId == gameId) {
                return true;
            }
        }
        return false;
    }
}
