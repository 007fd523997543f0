package cn.ixlenia.biz.installedgames;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.database.GamePackageDao;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.log.Logger;

/**
 * The synchronous part of a package-added broadcast: a package that the local game package
 * database lists as a game joins the installed-games list at once, the same way
 * initInstalledGames takes it in. PackageInstalledTask then fills in its id and name.
 */
class PackageAddedHandler {

    private PackageAddedHandler() {
    }

    static void handle(Context context, String pkgName) {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        GamePackageDao filter = app.getGamePackageDao(true);
        if (filter == null || !filter.contains(pkgName)) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            app.getInstalledGameManager().addInstalledGame(new InstalledGameInfo(info));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("package gone before it was handled: " + pkgName);
        }
    }
}
