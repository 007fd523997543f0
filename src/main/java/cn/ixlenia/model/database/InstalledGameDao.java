/*
 * Tracks package names in installed_game, whose primary key makes add idempotent. exists checks
 * one name, and add inserts it through insertOrIgnore.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * Packages that were installed from the app's own downloads (table installed_game).
 */
public class InstalledGameDao extends BaseDao {

    InstalledGameDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public boolean exists(String pkgName) {
        return countRows("installed_game", "package_name=?", new String[]{pkgName}) > 0;
    }

    /** Adding a package already there changes nothing. */
    public boolean add(String pkgName) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkgName);
        return insertOrIgnore("installed_game", values);
    }
}
