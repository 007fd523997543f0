package cn.ixlenia.biz.installedgames.provider;

import java.util.Iterator;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.InstalledGameInfo;

/**
 * Read access to the installed games kept by this process's InstalledGameManager, keyed by
 * package name. The background process serves it to the UI over PreferenceService.
 */
public class InstalledGameProvider {

    private final NineGameClientApplication app;

    public InstalledGameProvider(NineGameClientApplication app) {
        this.app = app;
    }

    /** The live package-name map of InstalledGameInfo. */
    public Map getAll() {
        return app.getInstalledGameManager().getGamesByPackage();
    }

    public InstalledGameInfo get(String pkgName) {
        return (InstalledGameInfo) getAll().get(pkgName);
    }

    public boolean isInstalled(int gameId) {
        for (Iterator it = getAll().values().iterator(); it.hasNext(); ) {
            if (((InstalledGameInfo) it.next()).gameId == gameId) {
                return true;
            }
        }
        return false;
    }
}
