/*
 * Handles a splash configuration JSON string. If the string parses, the last check time is stamped
 * first. When the image URL, background URL or expire time differs from the saved values, both
 * images are downloaded into the files directory as splash and splash_bg. After both downloads
 * succeed, the start time, expire time, URLs and paths are written together; when a download fails
 * or throws, both files are deleted.
 */
package cn.ixlenia.app;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import cn.ixlenia.api.download.Downloader;

class SplashUpdateTask implements Runnable {

    final NineGameClientApplication application;
    final String json;

    SplashUpdateTask(NineGameClientApplication application, String json) {
        this.application = application;
        this.json = json;
    }

    @Override
    public void run() {
        // A null, "{}" or unparsable string leaves j null, so the task does nothing, not even
        // updating the check time.
        JSONObject j = null;
        if (json != null && !json.equals("{}")) {
            try {
                j = new JSONObject(json);
            } catch (Exception e) {
                // invalid JSON is ignored
            }
        }

        if (j != null) {
            // Saved before any field is read, so a response missing img_url still counts as
            // checked.
            application.getPreferences().edit()
                    .putLong("pref_splahs_update_last_check_time", System.currentTimeMillis())
                    .commit();
            File splash_img = null;
            File splash_bg_img = null;
            boolean success = false;
            try {
                String url = j.getString("img_url");
                String bg_url = j.getString("background_url");
                long expire_time = j.getLong("expire_time");
                // Any single difference triggers a download; with nothing saved yet, the null URL
                // preference never equals url, so the first valid response downloads.
                if (!url.equals(application.getPreferences().getString("pref_splash_img_url", null))
                        || !bg_url.equals(application.getPreferences().getString("pref_splash_img_bg_url", null))
                        || expire_time != application.getPreferences().getLong("pref_splash_img_expire_time", 0)) {
                    // image changed, download it
                    splash_img = new File(
                            NineGameClientApplication.instance.getFilesDir(),
                            "splash");
                    splash_bg_img = new File(NineGameClientApplication.instance.getFilesDir(), "splash_bg");
                    // The background image is fetched first, and the && skips the main image when
                    // that download fails.
                    boolean downloaded = Downloader.download(bg_url, new FileOutputStream(splash_bg_img), 3, null);
                    downloaded = downloaded && Downloader.download(url, new FileOutputStream(splash_img), 3, null);
                    success = downloaded;
                    if (success) {
                        // All six values go through one editor and one commit, so the saved URLs,
                        // times and paths change together.
                        final SharedPreferences.Editor editor = application.getPreferences().edit();
                        editor.putLong("pref_splash_img_start_time",
                                j.getLong("start_time"));
                        editor.putLong("pref_splash_img_expire_time",
                                expire_time);
                        editor.putString("pref_splash_img_url", url);
                        editor.putString("pref_splash_img_path",
                                splash_img.getAbsolutePath());
                        editor.putString("pref_splash_img_bg_url", bg_url);
                        editor.putString("pref_splash_img_bg_path",
                                splash_bg_img.getAbsolutePath());
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Files are null when nothing needed downloading, so an unchanged configuration
                // deletes nothing.
                if (!success) {
                    if (splash_img != null) splash_img.delete();
                    if (splash_bg_img != null) splash_bg_img.delete();
                }
            }
        }
    }

}
