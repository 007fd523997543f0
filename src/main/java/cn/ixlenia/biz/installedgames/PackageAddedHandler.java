/*
 * handle is the only entry point and runs its steps in order: a check against the DAO, a
 * PackageManager lookup, a merge of the stored info, then the add. A package that is not in the
 * DAO, or that arrives when no DAO is available, is left alone.
 */
package cn.ixlenia.biz.installedgames;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.database.GamePackageDao;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronous part of a package-added broadcast: a package that the local game package
 * database lists as a game joins the installed-games list at once, the same way
 * initInstalledGames takes it in, with the id and name stored for it. PackageInstalledTask then
 * fills in those of its download record.
 */
class PackageAddedHandler {

    private PackageAddedHandler() {
    }

    static void handle(Context context, String pkgName) {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        GamePackageDao filter = app.getGamePackageDao(true);
        // A null DAO means the list cannot be checked, so the package is skipped.
        if (filter == null || !filter.contains(pkgName)) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            InstalledGameInfo game = new InstalledGameInfo(info);
            // A game installed before gets back the id and name stored for its package.
            JSONObject stored = new JSONObject(app.getPreferences().getString("pref_game_id_info", "{}"));
            if (stored.has(pkgName)) {
                app.getInstalledGameManager().readStoredGameInfo(stored, game);
            }
            app.getInstalledGameManager().addInstalledGame(game);
        } catch (PackageManager.NameNotFoundException e) {
            // The package was uninstalled between the broadcast and this lookup, so nothing is
            // added.
            Logger.debug("package gone before it was handled: " + pkgName);
        } catch (JSONException e) {
            Logger.printError(e);
        }
    }
}
