package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.log.Logger;

/**
 * Packages that were installed from the app's own downloads (table installed_game).
 */
public class InstalledGameDao extends BaseDao {

    InstalledGameDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public boolean exists(String pkgName) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("installed_game", new String[]{"package_name"},
                    "package_name=?", new String[]{pkgName}, null, null, null);
            return c.getCount() > 0;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Adding a package already there changes nothing. */
    public boolean add(String pkgName) {
        try {
            ContentValues values = new ContentValues();
            values.put("package_name", pkgName);
            return getWritableDatabase().insertWithOnConflict("installed_game", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } catch (Exception e) {
            Logger.printError(e);
            return false;
        }
    }
}
