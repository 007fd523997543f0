/*
 * Sends the version check through the application's request manager with the SDK level and this
 * build's version code, and handles the answer as its listener. A non-empty info object counts as
 * a newer version: it is stored as a flag in preferences and posted twice on the event bus. The
 * manual flag, kept in a field between check and the answer, decides whether the user hears of no
 * update or of failure.
 */
package cn.ixlenia.biz.base.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestListener;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.UpgradeRequest;

/**
 * Asks the server for a newer client (request 1501). A newer version is handed to the main screen
 * as SHOW_UPGRADE_MESSAGE_BOX; a check the user asked for also tells when there is none or when
 * the check failed.
 */
public class UpgradeChecker implements RequestListener {

    private final Context context;
    /**
     * Overwritten by each check; read when the answer arrives.
     */
    private boolean manual;

    public UpgradeChecker(Context context) {
        this.context = context;
    }

    public void check(boolean manual) {
        this.manual = manual;
        String versionCode;
        try {
            versionCode = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            versionCode = String.valueOf(NineGameClientApplication.versionCode);
        }
        NineGameClientApplication.getInstance().getRequestManager().execute(
                ApiUrls.buildUpgradeCheckRequest(String.valueOf(Build.VERSION.SDK_INT), versionCode), this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle data) {
        JSONObject infos = null;
        String value = data == null ? null : data.getString(UpgradeRequest.newVersionInfosKey);
        // A missing or unparsable value leaves infos null, which is treated as no new version.
        if (value != null) {
            try {
                infos = new JSONObject(value);
            } catch (Exception e) {
                infos = null;
            }
        }
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        if (infos != null && infos.length() > 0) {
            app.getPreferences().edit().putBoolean("pref_has_new_version", true)
                    .putInt("pref_old_version", NineGameClientApplication.versionCode).commit();
            app.getEventBus().post(EventType.HAS_NEW_VERSION, true, 3);
            app.getEventBus().post(EventType.SHOW_UPGRADE_MESSAGE_BOX, infos, 3);
        } else if (manual) {
            app.showToast("当前已是最新版本", null, 0, 0);
        }
    }

    @Override
    public void onRequestError(Request request, Bundle data, int errorCode, int statusCode) {
        if (manual) {
            NineGameClientApplication.getInstance().showToast("检查更新失败,请稍后再试", null, 0, 0);
        }
    }
}
