/*
 * Holds one installed game's info record, as built by JsonUtil.getInstalledGames.
 */
package cn.ixlenia.lib.util;

import cn.ixlenia.model.pojo.InstalledGameInfo;

/** An installed game as the web pages list it. */
public class InstalledGameEntry {
    public final InstalledGameInfo gameInfo;

    public InstalledGameEntry(InstalledGameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }
}
