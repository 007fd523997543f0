/*
 * Immutable pair of an HTTP status code and the reply body read as text.
 */
package cn.ixlenia.lib.datadroid.d;

/** An HTTP reply: its status code and body text. */
public class ConnectionResult {
    public final int statusCode;
    public final String body;

    public ConnectionResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
