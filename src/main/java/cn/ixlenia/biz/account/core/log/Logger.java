/*
 * Writes every message under the single Android log tag "Account" and prefixes it with
 * "[tag.method] ", so the caller's tag becomes part of the text rather than the log tag.
 */
package cn.ixlenia.biz.account.core.log;

import android.util.Log;

/**
 * 帐号模块日志：tag、方法名、内容。
 */
public class Logger {

    private static final String TAG = "Account";

    /**
     * For example, format("ApiClient", "login", "http 500") gives "[ApiClient.login] http 500".
     */
    private static String format(String tag, String method, String msg) {
        return "[" + tag + "." + method + "] " + msg;
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.d.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String method, String msg) {
        Log.d(TAG, format(tag, method, msg));
    }

    public static void info(String tag, String method, String msg) {
        Log.i(TAG, format(tag, method, msg));
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(TAG, format(tag, method, msg));
    }

    public static void error(String tag, String method, String msg) {
        Log.e(TAG, format(tag, method, msg));
    }
}
