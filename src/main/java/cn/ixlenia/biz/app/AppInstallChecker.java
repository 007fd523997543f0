/*
 * Checks for a package by asking PackageManager for its info with no flags; NameNotFoundException
 * means false, and any other exception propagates to the caller.
 */
package cn.ixlenia.biz.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether an app is installed on this device.
 */
public class AppInstallChecker {

    private AppInstallChecker() {
    }

    public static boolean isInstalled(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
