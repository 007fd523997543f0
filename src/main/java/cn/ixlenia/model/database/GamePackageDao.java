/*
 * Records which package names the server reported as games, in game_package keyed by package_name.
 * insertAll adds a whole JSON array in one transaction, and contains checks a single name.
 */
package cn.ixlenia.model.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.log.Logger;

import org.json.JSONArray;

/**
 * The package names the server has confirmed to be games (table game_package).
 */
public class GamePackageDao extends BaseDao {

    GamePackageDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }

    public boolean contains(String pkgName) {
        return countRows("game_package", "package_name=?", new String[]{pkgName}) > 0;
    }

    /** Adds every name of the array (known names stay) in one transaction. */
    public void insertAll(JSONArray pkgNames) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < pkgNames.length(); i++) {
                // Null and empty entries are skipped rather than stored.
                String pkg = pkgNames.optString(i, null);
                if (pkg == null || pkg.length() == 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("package_name", pkg);
                // With CONFLICT_IGNORE, a name that is already present gives -1 instead of an
                // exception, so duplicates do not abort the batch.
                db.insertWithOnConflict("game_package", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Reached only when the loop finishes. If anything throws first, endTransaction rolls
            // back every insert of this call. A null array is one such case, since it fails at
            // length().
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.printError(e);
        } finally {
            // db is null when opening the database failed, and inTransaction is false when
            // beginTransaction failed. So endTransaction runs only for a transaction that was
            // begun.
            if (db != null && db.inTransaction()) db.endTransaction();
        }
    }
}
