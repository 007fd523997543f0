/*
 * Checked exception with a message and no cause; it must be caught or declared wherever thrown.
 */
package cn.ixlenia.module.download;

/**
 * The server answered with an empty body.
 * Not an IOException: DownloadNotifier.onError tells it apart from I/O failures.
 */
public class ZeroContentLengthException extends Exception {
    public ZeroContentLengthException(String message) {
        super(message);
    }
}
