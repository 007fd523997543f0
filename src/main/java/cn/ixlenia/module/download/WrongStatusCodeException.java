/*
 * Checked exception that keeps only a message, so any detail about the response must be in that
 * text.
 */
package cn.ixlenia.module.download;

/**
 * The server answered with a status other than 200 or 206.
 * Not an IOException: DownloadNotifier.onError tells it apart from I/O failures.
 */
public class WrongStatusCodeException extends Exception {
    public WrongStatusCodeException(String message) {
        super(message);
    }
}
