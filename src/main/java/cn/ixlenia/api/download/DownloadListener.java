/*
 * Callbacks from Downloader.download; total is -1 when the server gives no body length.
 */
package cn.ixlenia.api.download;

/** Told about a Downloader.download run: bytes so far of the total, then success or failure. */
public interface DownloadListener {
    void onProgress(long current, long total);

    void onComplete();

    void onError(Exception e);
}
