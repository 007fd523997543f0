/*
 * Opens a forum file link with the system: onDownloadStart wraps the URL in a view intent and
 * starts it from the page's context, so another app takes over the download.
 */
package cn.ixlenia.biz.browser;

import android.content.Intent;
import android.net.Uri;

import cn.ixlenia.module.log.Logger;

/** A file link in the forum is handed to the system (browser or download manager). */
class ForumDownloadListener implements android.webkit.DownloadListener {

    final ForumPage page;

    ForumDownloadListener(ForumPage page) {
        this.page = page;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // This flag lets startActivity work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            page.context.startActivity(intent);
        } catch (Exception e) {
            // A URL that nothing can open, or any other failure, is only logged, so no download
            // starts and the page gets no error.
            Logger.error("forum download: " + e);
        }
    }
}
