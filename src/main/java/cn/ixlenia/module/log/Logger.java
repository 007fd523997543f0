package cn.ixlenia.module.log;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * The app's log: a message is printed when its level passes LogLevelController's print level and
 * recorded by the application when it passes the upload level. Levels are android.util.Log's.
 */
public final class Logger {
    private static final String TAG = "ixlenia";

    private Logger() {
    }

    public static void log(Object... parts) {
        write(Log.DEBUG, parts);
    }

    public static void debug(Object... parts) {
        write(Log.DEBUG, parts);
    }

    public static void info(Object... parts) {
        write(Log.INFO, parts);
    }

    public static void warn(Object... parts) {
        write(Log.WARN, parts);
    }

    public static void error(Object... parts) {
        write(Log.ERROR, parts);
    }

    public static void printError(Throwable e) {
        write(Log.ERROR, Log.getStackTraceString(e));
    }

    public static boolean isDebugEnabled() {
        return LogLevelController.isPrintEnabled();
    }

    public static boolean isDebuggable() {
        ApplicationInfo info = NineGameClientApplication.getInstance().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void write(int level, Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part));
        }
        if (LogLevelController.shouldPrint(level)) {
            Log.println(level, TAG, text.toString());
        }
        if (LogLevelController.shouldUpload(level)) {
            NineGameClientApplication.getInstance().recordLog(text.toString());
        }
    }
}
