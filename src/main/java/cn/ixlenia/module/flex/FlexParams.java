/*
 * Holds flexible parameters as string pairs in a static map that the loader rebuilds, and serves
 * typed reads of them. Reads in the main process go over IPC to the remote PreferenceService;
 * reads in other processes come from this process's map. One lock guards the map and every read,
 * including the remote call.
 */
package cn.ixlenia.module.flex;

import android.os.RemoteException;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.ipc.MessengerClient;
import cn.ixlenia.module.ipc.PreferenceService;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;

/**
 * 灵活配置支持的普通变量功能
 *
 */
public class FlexParams {

    private static HashMap cache = new HashMap(0);

    private static final Object lock = new Object();

    protected static void put(String key, String value) {
        synchronized (lock) {
            cache.put(key, value);
        }
    }

    /** Empties the cache and returns what it held. */
    protected static HashMap clear() {
        synchronized (lock) {
            HashMap previous = new HashMap(cache);
            cache.clear();
            return previous;
        }
    }

    private static String readValue(String key) {
        synchronized (lock) {
            String value = null;
            // In the main process the local map is not consulted at all; a missing remote service
            // or a RemoteException yields null.
            if (NineGameClientApplication.getInstance().isMainProcess()) {
                PreferenceService retGetter = MessengerClient.getRemoteService();
                if (retGetter != null) {
                    try {
                        value = retGetter.convertString(key);
                    } catch (RemoteException e) {
                        Logger.error("get flex value, RemoteException");
                    }
                } else {
                    Logger.error("get flex value, get back process proxy fail, key: " + key);
                }
            } else {
                value = (String) cache.get(key);
            }
            return value;
        }
    }

    /**
     * 根据key获取配置文件中的String类型参数
     *
     * @param key String参数的key
     * @return string返回值，如果没有配置或获取异常，则为null
     */
    public static String get(String key) {
        return readValue(key);
    }

    /**
     * 根据key获取配置文件中的Integer类型参数
     *
     * @param key          Integer参数的key
     * @param defaultValue 默认值
     * @return int返回值
     */
    public static int getInt(String key, int defaultValue) {
        String str = readValue(key);
        if (str != null) {
            try{
                // Parsed as a double and truncated, so "3.9" gives 3 and "1e3" gives 1000; values
                // beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE, and "NaN" gives 0.
                return (int) Double.parseDouble(str);
            }catch (NumberFormatException e) {
                Logger.warn("could not format the value to int : " + str);
            }
        }
        // Reached both for a null value and for text that does not parse.
        Logger.warn("return default int value now: " + defaultValue);
        return defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        String str = readValue(key);
        if (str != null) {
            try{
                // Same double-then-truncate rule as getInt, clamped to the long range.
                return (long) Double.parseDouble(str);
            }catch (NumberFormatException e) {
                Logger.warn("could not format the value to int : " + str);
            }
        }
        Logger.warn("return default int value now: " + defaultValue);
        return defaultValue;
    }
}
