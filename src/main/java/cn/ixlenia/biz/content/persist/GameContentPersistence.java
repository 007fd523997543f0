/*
 * Gives the installed games keyed by package name by asking the application's
 * InstalledGameProvider, so it returns whatever map that provider picks, this process's own or the
 * background process's.
 */
package cn.ixlenia.biz.content.persist;

import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * Stored game content of this process. The installed games are those of the installed-game
 * provider, keyed by package name.
 */
public class GameContentPersistence {

    private final NineGameClientApplication app;

    public GameContentPersistence(NineGameClientApplication app) {
        this.app = app;
    }

    public Map getInstalledGameInfos() {
        return app.getInstalledGameProvider().getAll();
    }
}
