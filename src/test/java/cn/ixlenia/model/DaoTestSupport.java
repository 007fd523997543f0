/*
 * Resets DatabaseManager's cached instance and DaoFactory's DAO map by reflection, deletes the
 * database file, then reopens the database on the test application. Call it before a test builds
 * any DAO, so that none from an earlier test remains.
 */
package cn.ixlenia.model;

import android.app.Application;

import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Gives each test a fresh database: the singletons are cleared and the database is opened on the
 * test's own application before any DAO is built.
 */
final class DaoTestSupport {

    private DaoTestSupport() {
    }

    static void freshDatabase() throws Exception {
        Field instance = DatabaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field daos = DaoFactory.class.getDeclaredField("daos");
        daos.setAccessible(true);
        ((Map<?, ?>) daos.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("ninegame.db");
        DatabaseManager.getInstance(app);
    }
}
