/*
 * Caches one instance per DAO class for the life of the process, built through its no-argument
 * constructor even when that constructor is not public. getDao is synchronized, so two threads
 * cannot build the same DAO twice, and get only delegates to it.
 */
package cn.ixlenia.model.database;

import cn.ixlenia.module.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one instance per DAO class. Most DAOs have non-public constructors, so they are
 * built by reflection. Returns null when the DAO cannot be built.
 */
public class DaoFactory {

    private static final Map<Class<?>, Object> daos = new HashMap<Class<?>, Object>();

    public static synchronized <T> T getDao(Class<T> daoClass) {
        Object dao = daos.get(daoClass);
        if (dao == null) {
            try {
                Constructor<T> ctor = daoClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                dao = ctor.newInstance();
                daos.put(daoClass, dao);
            } catch (Exception e) {
                Logger.printError(e);
                return null;
            }
        }
        return daoClass.cast(dao);
    }

    public static <T> T get(Class<T> daoClass) {
        return getDao(daoClass);
    }
}
