/*
 * Returns strings through decode and gives a device tag taken from the ANDROID_ID setting.
 */
package cn.ixlenia.biz.account.core.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 隐藏字符串的编解码。这里是不解码的替身：decode 原样返回所给的值。
 */
public class TextCodec {

    /** 替身：不解码，原样返回 */
    public static String decode(String value) {
        // The value comes back as given, null included.
        return value;
    }

    /** 设备标识：ANDROID_ID，取不到时为空串 */
    public static String getDeviceTag(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString can give null, which is turned into "" so callers always get a
        // string.
        return id != null ? id : "";
    }
}
