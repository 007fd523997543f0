/*
 * Saves a URL's body to a file: makes the parent folders, opens the file and passes the stream to
 * Downloader.download, which always closes it. If the file cannot be opened, the listener gets the
 * error. A partly written file is deleted when the download fails.
 */
package cn.ixlenia.api.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Fetches a URL into a file (icons, APKs) through Downloader. */
public class ApkDownloader {

    /**
     * Passed to Downloader as retries, so a download gets up to three tries in all.
     */
    private static final int RETRIES = 2;

    /** @return true when the file was written whole; a failed file is removed. */
    public static boolean downloadFile(String url, File file, DownloadListener listener) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        }
        boolean success = Downloader.download(url, out, RETRIES, listener);
        if (!success) {
            file.delete();
        }
        return success;
    }
}
