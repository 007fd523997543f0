/*
 * Device details read once, at first use of the class: a device tag from TextCodec, computed from
 * AccountState.appContext, which must be set by then, and a label built from SDK level,
 * manufacturer and release.
 */
package cn.ixlenia.biz.account.a.sdk;

import android.os.Build;

import cn.ixlenia.biz.account.core.util.TextCodec;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * 本机设备信息
 *
 *
 */
public final class DeviceInfo {
    public static String extraInfo = "";
    public static String deviceTag = TextCodec.getDeviceTag(AccountState.appContext);
    // 标识设备信息
    public static final String deviceInfo = "API Level-" + Build.VERSION.SDK + " - " + Build.MANUFACTURER + "-" + Build.VERSION.RELEASE;
    // 手机型号
    public static final String deviceModel = Build.MODEL;
}
