/*
 * Keeps the print and upload thresholds that the static shouldPrint, shouldUpload and
 * isPrintEnabled checks compare log levels against. The first check creates the singleton, which
 * subscribes to flex parameter change events. A change payload that names either level key makes
 * it reread both levels from FlexParams and reconsider WebView debugging.
 */
package cn.ixlenia.module.log;

import android.os.Build;
import android.util.Log;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.flex.FlexParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both levels start at Log.ERROR and are read from FlexParams only when a change event names one
 * of their keys.
 */
class LogLevelController implements DownloadEventListener {
    private int printLogLevel = Log.ERROR;
    /**
     * A message passes when its level is at least the threshold. At Log.ERROR, only errors pass.
     */
    private int uploadLogLevel = Log.ERROR;
    private static LogLevelController instance;


    LogLevelController() {
        NineGameClientApplication.getInstance().getEventBus().register(EventType.FLEX_PARAM_CHANGES, this);
        applyDebugSetting();
    }

    /**
     * Synchronized so that concurrent first checks build one instance and register one listener.
     */
    private static synchronized LogLevelController getInstance() {
        if (instance == null) {
            instance = new LogLevelController();
        }
        return instance;
    }
    private void reloadLogLevels() {
        // getInt truncates, so "3.5" means 3. A missing or non-numeric value restores Log.ERROR.
        printLogLevel = FlexParams.getInt("print_log_level", Log.ERROR);
        uploadLogLevel = FlexParams.getInt("upload_log_level", Log.ERROR);
        applyDebugSetting();
    }

    private void applyDebugSetting() {
        // 开启Android4.4 WebView 的DevTool 调试功能
        if (printLogLevel <= Log.DEBUG && NineGameClientApplication.getInstance().isMainProcess()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if ((NineGameClientApplication.getInstance().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    BackgroundExecutor.runOnUiThread(new DebugWebViewTask(this));
                }
            }
        }
    }

    static boolean shouldPrint(int logLevel) {
        // Example: with the threshold at Log.WARN (5), WARN and ERROR pass and INFO (4) does not.
        return logLevel >= getInstance().printLogLevel;
    }

    static boolean shouldUpload(int logLevel) {
        return logLevel >= getInstance().uploadLogLevel;
    }

    static boolean isPrintEnabled() {
        // True for a DEBUG or VERBOSE threshold.
        return getInstance().printLogLevel <= Log.DEBUG;
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        switch (msg.type) {
            case FLEX_PARAM_CHANGES:
                // 需要通知Flex参数变化的地方
                // 重设log打印等级
                String json = String.valueOf(msg.data);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);
                    // The payload lists only changed keys, so changes to other parameters leave
                    // the levels alone.
                    if (jsonObject.has("print_log_level") || jsonObject.has("upload_log_level")) {
                        reloadLogLevels();
                    }
                } catch (JSONException e) {
                }
                break;
            default:
                break;
        }
    }

}
