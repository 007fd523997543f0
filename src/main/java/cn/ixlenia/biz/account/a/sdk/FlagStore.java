/*
 * Named on/off switches kept in one static map; an unknown, null or empty key reads as false.
 */
package cn.ixlenia.biz.account.a.sdk;

import cn.ixlenia.biz.account.core.util.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按名称保存的布尔开关
 */
public class FlagStore {
    private static ConcurrentHashMap flags = new ConcurrentHashMap();

    public static synchronized void setFlag(String key, boolean v) {
        // ConcurrentHashMap rejects null keys, so setFlag with a null key throws
        // NullPointerException.
        flags.put(key, v);
    }

    public static synchronized boolean isFlag(String key) {
        if(StringUtils.isNotEmpty(key) && flags.containsKey(key))
            return ((Boolean) flags.get(key)).booleanValue();
        else
            return false;
    }
}
