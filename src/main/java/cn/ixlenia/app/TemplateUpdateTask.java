/*
 * Checks a template update JSON string. When "upgrade" is true, it downloads the given url into
 * .latest_template.zip.tmp in the files directory, using a TemplateDownloadListener that renames
 * the file on success or deletes it on error. It then records launchTime as the last check time.
 * Null, "{}" or unparsable input does nothing.
 */
package cn.ixlenia.app;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import cn.ixlenia.api.download.Downloader;

class TemplateUpdateTask implements Runnable {

    final NineGameClientApplication application;
    final String json;

    TemplateUpdateTask(NineGameClientApplication application, String json) {
        this.application = application;
        this.json = json;
    }

    @Override
    public void run() {
        JSONObject j = null;
        if (json != null && !json.equals("{}")) {
            try {
                j = new JSONObject(json);
            } catch (Exception e) {
                // invalid JSON is ignored
            }
        }
        try {
            if (j != null) {

                boolean upgrade = j.getBoolean("upgrade");
                if (upgrade) {
                    // Points at the same path openFileOutput writes below, so the listener renames
                    // or deletes the file that was actually downloaded.
                    final File downloadFile = new File(
                            NineGameClientApplication.instance.getFilesDir().getAbsolutePath()
                                    + File.separator
                                    + ".latest_template.zip.tmp");
                    Downloader.download(j.getString("url"),
                                    NineGameClientApplication.instance.openFileOutput(
                                            ".latest_template.zip.tmp",
                                            Context.MODE_PRIVATE), 3,
                                    new TemplateDownloadListener(this, downloadFile));
                }

                // Saved even when no upgrade is offered, and it stores the application's
                // launchTime rather than the current time. A missing upgrade key or an exception
                // from the download skips this write.
                application.getPreferences().edit()
                        .putLong("pref_template_update_last_check_time",
                                application.launchTime)
                        .commit();
            }
        } catch (Exception e) {
            // update check failures are ignored
        }
    }

}
