package cn.ixlenia.model.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: hands out the shared database.
 */
public class BaseDao {

    protected final DatabaseManager dbManager;

    public BaseDao(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public SQLiteDatabase getReadableDatabase() {
        return dbManager.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbManager.getWritableDatabase();
    }
}
