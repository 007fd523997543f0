/*
 * build gathers the three values fresh on each call in a LinkedHashMap and leaves the appending to
 * BusinessUtil.appendParams; isSameUrl removes one trailing slash before comparing.
 */
package cn.ixlenia.biz.url;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;

/** Adds the client's parameters (version, channel, session) to page URLs; compares URLs. */
public class UrlUtils {

    private final Context context;

    public UrlUtils(Context context) {
        this.context = context;
    }

    /** The url with ve (version name), ch (channel id) and si (session id) appended to its query. */
    public String build(String url) {
        // LinkedHashMap keeps ve, ch and si in insertion order for the appended query.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("ve", BusinessUtil.getVersionName(context));
        params.put("ch", BusinessUtil.getChannelId(context));
        params.put("si", NineGameClientApplication.getInstance().getSessionId());
        return BusinessUtil.appendParams(params, url);
    }


    /** True when both urls are the same, ignoring a trailing slash. */
    public static boolean isSameUrl(String a, String b) {
        // A null on either side gives false, even when both are null.
        if (a == null || b == null) {
            return false;
        }
        return strip(a).equals(strip(b));
    }

    private static String strip(String url) {
        // Only one slash is removed, so "a//" and "a/" still differ.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
