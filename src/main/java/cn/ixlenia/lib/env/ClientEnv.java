/*
 * Eager singleton that reads client facts from the application instance on each call.
 */
package cn.ixlenia.lib.env;

import android.content.pm.PackageManager;

import cn.ixlenia.app.NineGameClientApplication;

/** Facts about this client that stats carry. */
public final class ClientEnv {
    private static final ClientEnv INSTANCE = new ClientEnv();

    public static ClientEnv getInstance() {
        return INSTANCE;
    }

    /** The client's version name, which tags each stat line. */
    public String getStatTag() {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        try {
            // Looked up fresh each time, not cached; missing package info yields an empty tag.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
