/*
 * Classifies an installed package against a wanted versionCode.
 */
package cn.ixlenia.biz.pkg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * How a package of a given version stands on this device.
 */
public class PackageChecker {

    /** Installed at this version or a newer one. */
    public static final int STATE_INSTALLED = 0;
    /** Not installed: worth recommending. */
    public static final int STATE_NOT_INSTALLED = 1;
    /** Installed at an older version: can be upgraded. */
    public static final int STATE_UPGRADABLE = 2;

    private PackageChecker() {
    }

    public static int getInstallState(PackageManager pm, String pkgName, int versionCode) {
        try {
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            // The check is strict: installed 5 against wanted 7 gives UPGRADABLE, while installed
            // 7 or 9 gives INSTALLED. A missing package raises NameNotFoundException, which maps
            // to NOT_INSTALLED.
            return info.versionCode < versionCode ? STATE_UPGRADABLE : STATE_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return STATE_NOT_INSTALLED;
        }
    }
}
