/*
 * Checked error an Operation throws, which RequestManager reports to listeners as a data error.
 */
package cn.ixlenia.lib.datadroid.b;

/** Thrown by an operation when the server's reply says the request failed. */
public class DataException extends Exception {
    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }
}
