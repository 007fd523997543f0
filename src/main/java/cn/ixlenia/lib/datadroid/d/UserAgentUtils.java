/*
 * Builds the User-Agent once and caches it in a static field, so later calls return the same
 * string even if the locale changes afterwards.
 */
package cn.ixlenia.lib.datadroid.d;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/** Builds the default User-Agent: "package/version (Linux; U; Android x; locale; model Build/id)". */
public final class UserAgentUtils {

    private static String userAgent;

    private UserAgentUtils() {
    }

    public static synchronized String get(Context context) {
        if (userAgent == null) {
            String version = "unknown";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            Locale locale = Locale.getDefault();
            // The country is lower-cased with Locale.US so the result does not depend on the
            // device locale; language zh with country CN gives zh-cn.
            userAgent = context.getPackageName() + "/" + version + " (Linux; U; Android " + Build.VERSION.RELEASE
                    + "; " + locale.getLanguage() + "-" + locale.getCountry().toLowerCase(Locale.US) + "; "
                    + Build.MODEL + " Build/" + Build.ID + ")";
        }
        return userAgent;
    }
}
