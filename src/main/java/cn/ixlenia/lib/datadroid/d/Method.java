/*
 * The two HTTP methods a request can be sent with.
 */
package cn.ixlenia.lib.datadroid.d;

/** HTTP method of a request. */
public enum Method {
    GET, POST
}
