/*
 * Checked exception holding just a message, with no cause attached; callers must declare or catch
 * it.
 */
package cn.ixlenia.module.download;

/**
 * Every try to reach the server failed (the retries are used up).
 * Not an IOException: DownloadNotifier.onError tells it apart from I/O failures.
 */
public class ReachMaxRetryException extends Exception {
    public ReachMaxRetryException(String message) {
        super(message);
    }
}
