/*
 * Steps of one download. onPrepare comes first. Then, for each connection attempt, either
 * onReceiveFileLength followed by progress updates, or onRetry. The run ends with one of
 * onComplete, onError or onPause, or with no callback when cancelled.
 */
package cn.ixlenia.module.download;

/**
 * Steps of one download, called by DownloadTask on its worker thread (DownloadNotifier is the
 * implementation that keeps the record, its row and the notification in step).
 */
public interface DownloadCallback {

    /** The download is about to connect. */
    void onPrepare();

    /** The server answered: bytes already on disk and the whole file's length. */
    void onReceiveFileLength(long downloadLength, long fileLength);

    /** Bytes on disk, the whole length and the speed in bytes per second. */
    void onProgressUpdate(long downloadLength, long fileLength, int downloadSpeed);

    /** The download was stopped on request; the bytes on disk are kept. */
    void onPause();

    /** A connection failed; it is tried again after retryTimeout seconds. */
    void onRetry(int retryCount, int retryTimeout);

    /**
     * The file is whole. When the server gave no length, fileLength equals downloadLength.
     */
    void onComplete(long downloadLength, long fileLength, int downloadSpeed);

    /**
     * The run ended in failure. retryCount is the number of retries already made, and
     * downloadLength the bytes known at that point.
     */
    void onError(long downloadLength, Throwable e, int retryCount);
}
