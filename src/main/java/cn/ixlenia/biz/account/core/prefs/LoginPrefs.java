/*
 * Keeps the login preferences in their own private SharedPreferences file and puts a process-wide
 * cache in front of it. Reads go through getString or getBoolean: the first read of a key loads it
 * from the file and caches it, and later reads never touch the file. Writes go to the file first
 * with a synchronous commit, then to the cache, so the two agree after every setter. Anything else
 * that changes the file is not seen until clearCache empties the cache. AccountState.appContext
 * must be set before the first call.
 */
package cn.ixlenia.biz.account.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import cn.ixlenia.biz.account.session.AccountState;

/**
 * 登录相关的首选项：上次 ucid 帐号、上次手机号帐号、上次登录类型(0 ucid / 3 手机号票据 / 301 QQ)、
 * QQ 票据与昵称、自动登录开关。读过的值缓存在内存中，clearCache 丢弃缓存。
 */
public class LoginPrefs {
    private static final String FILE = "account_login_prefs";
    private static final String LAST_UCID_ACCOUNT = "last_ucid_account";
    private static final String LAST_MOBILE_ACCOUNT = "last_mobile_account";
    private static final String LOGIN_TYPE = "login_type";
    private static final String AUTO_CLEAR = "auto_clear";
    private static final String QQ_TICKET = "qq_ticket";
    private static final String QQ_TOKEN = "qq_token";
    private static final String QQ_NICKNAME = "qq_nickname";
    private static final String FORCE_MANUAL = "force_manual";
    private static final String AUTO_LOGIN = "auto_login";

    /**
     * Holds both Strings and Booleans keyed by preference name; the key names are distinct, so the
     * casts in the getters match what was stored.
     */
    private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();

    /**
     * Looks up the file on every call instead of holding it, so only appContext has to exist
     * first.
     */
    private static SharedPreferences prefs() {
        return AccountState.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * A missing key is read as "" and that "" is cached too, so absent and empty look the same to
     * every caller.
     */
    private static String getString(String key) {
        Object value = cache.get(key);
        if (value == null) {
            value = prefs().getString(key, "");
            cache.put(key, value);
        }
        return (String) value;
    }

    private static void putString(String key, String value) {
        // A null value is stored as "" because ConcurrentHashMap rejects null values, and it keeps
        // the reading side free of nulls.
        String v = value != null ? value : "";
        // commit writes synchronously and returns whether it succeeded, but the result is dropped
        // and the cache is updated either way.
        prefs().edit().putString(key, v).commit();
        cache.put(key, v);
    }

    private static boolean getBoolean(String key, boolean def) {
        Object value = cache.get(key);
        if (value == null) {
            // The default is cached as if it had been read, so isAutoLoginEnabled keeps returning
            // true until a value is written or the cache is cleared.
            value = Boolean.valueOf(prefs().getBoolean(key, def));
            cache.put(key, value);
        }
        return ((Boolean) value).booleanValue();
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
        cache.put(key, Boolean.valueOf(value));
    }

    public static void clearCache() {
        // Forces the next read of every key back to the file; it writes nothing.
        cache.clear();
    }

    public static void setLastUcidAccount(String account) {
        putString(LAST_UCID_ACCOUNT, account);
    }

    public static String getSavedUcAccount() {
        return getString(LAST_UCID_ACCOUNT);
    }

    public static void setLastMobileAccount(String account) {
        putString(LAST_MOBILE_ACCOUNT, account);
    }

    /** 按登录类型取上次登录的帐号：0 ucid 帐号，3 手机号，301 QQ 令牌 */
    public static String getAccountByType(int loginType) {
        // Each type maps to a separate key, so for 3 it returns the phone from
        // setLastMobileAccount. Any unlisted type, such as 1, gives "" without touching the cache.
        switch (loginType) {
            case 0:
                return getString(LAST_UCID_ACCOUNT);
            case 3:
                return getString(LAST_MOBILE_ACCOUNT);
            case 301:
                return getString(QQ_TOKEN);
            default:
                return "";
        }
    }

    public static void setLoginType(int loginType) {
        putString(LOGIN_TYPE, String.valueOf(loginType));
    }

    public static int getLoginType() {
        String value = getString(LOGIN_TYPE);
        try {
            // The type is stored as text by setLoginType. "301" parses to 301, while a
            // never-written "" and any unparsable text such as "abc" both give 0, which is the
            // ucid type.
            return value.length() > 0 ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getLastLoginType() {
        // Same value as getLoginType; both names read the one LOGIN_TYPE key.
        return getLoginType();
    }

    public static boolean isAutoClear() {
        return getBoolean(AUTO_CLEAR, false);
    }

    public static void setAutoClear(boolean autoClear) {
        putBoolean(AUTO_CLEAR, autoClear);
    }

    public static String getQqTicket() {
        return getString(QQ_TICKET);
    }

    public static void setQqTicket(String ticket) {
        putString(QQ_TICKET, ticket);
    }

    public static void setQqToken(String token) {
        putString(QQ_TOKEN, token);
    }

    public static void setQqNickname(String nickname) {
        putString(QQ_NICKNAME, nickname);
    }

    public static boolean isForceManual() {
        return getBoolean(FORCE_MANUAL, false);
    }

    public static void setForceManual(boolean forceManual) {
        putBoolean(FORCE_MANUAL, forceManual);
    }

    public static boolean isAutoLoginEnabled() {
        // Unlike the other flags, this one defaults to true when never written; nothing here
        // writes AUTO_LOGIN.
        return getBoolean(AUTO_LOGIN, true);
    }
}
