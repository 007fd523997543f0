/*
 * Turns a package's install state into a state code by asking the PackageManager for the package
 * and comparing its installed versionCode with the one passed in.
 */
package cn.ixlenia.biz.game.status;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * A game's install state as the stat/state code the detail page shows: "0" not installed,
 * "301" installed in an older version (update), "300" installed (open).
 */
public final class StatisticsReporter {

    public static final String STATE_NOT_INSTALLED = "0";
    public static final String STATE_INSTALLED = "300";
    public static final String STATE_UPDATABLE = "301";

    private StatisticsReporter() {
    }

    public static String getGameState(Context context, int gameId, String pkgName, int versionCode) {
        PackageInfo info;
        try {
            // A null package name counts as not installed without querying the PackageManager; a
            // package the system does not know throws, and is treated the same way.
            info = pkgName == null ? null : context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) {
            return STATE_NOT_INSTALLED;
        }
        // For example, version 10 installed against 12 gives "301", while 12 or 13 installed gives
        // "300".
        return info.versionCode < versionCode ? STATE_UPDATABLE : STATE_INSTALLED;
    }
}
