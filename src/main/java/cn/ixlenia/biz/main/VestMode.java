/*
 * Keeps a vest flag and its start time in default shared preferences. updateVestState turns the
 * flag off once the window since the first recorded start has passed. isVestRestricted uses the
 * flag to gate numbered features. Writes use commit, so they finish synchronously before
 * returning.
 */
package cn.ixlenia.biz.main;

import android.preference.PreferenceManager;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.app.AppInstallChecker;

public class VestMode {

    public static boolean isVest() {
        // Defaults to true when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(NineGameClientApplication.getInstance())
                .getBoolean("prefs_key_is_vest", true);
    }

    public static void setVest(boolean isVest) {
        PreferenceManager.getDefaultSharedPreferences(NineGameClientApplication.getInstance())
                .edit()
                .putBoolean("prefs_key_is_vest", isVest)
                .commit();
    }

    public static long saveVestStartTime() {
        long currentTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(NineGameClientApplication.getInstance())
                .edit()
                .putLong("prefs_key_vest_start_time", currentTime)
                .commit();
        return currentTime;
    }

    public static long getVestStartTime() {
        // -1 means no start time has been saved yet; updateVestState then stamps the current time.
        return PreferenceManager.getDefaultSharedPreferences(NineGameClientApplication.getInstance())
                .getLong("prefs_key_vest_start_time", -1);
    }

    public static boolean isGameManagerInstalled() {
        return AppInstallChecker.isInstalled(NineGameClientApplication.getInstance(),
                "cn.ninegame.gamemanager");

    }

    public static void updateVestState() {
        // Does nothing once the flag is false, so this method never sets the flag back to true.
        if (isVest()) {
            final long currentTime = System.currentTimeMillis();
            long lastStartTime = getVestStartTime();
            if (lastStartTime == -1) {
                // On the first run the start is now, so the difference is 0 and the flag stays
                // true.
                lastStartTime = saveVestStartTime();
            }
            // Vest mode ends five days after it was first started
            if (currentTime - lastStartTime > 432000000L) {
                VestMode.setVest(false);
            } else {
                VestMode.setVest(true);
            }
        }
    }

    /**
     * Features 2 to 7 are restricted once vest mode is off.
     */
    public static boolean isVestRestricted(int features) {
        boolean isLimited = false;
        switch (features) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                isLimited = !VestMode.isVest();
                break;
            // Any other feature number, such as 1 or 8, is never restricted.
            default:
                break;
        }
        return isLimited;
    }
}
