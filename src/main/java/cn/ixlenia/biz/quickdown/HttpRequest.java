/*
 * Holds the decoded query parameters of one request. The constructor is package-private, so only
 * quickdown code creates requests.
 */
package cn.ixlenia.biz.quickdown;

import java.util.Map;

/**
 * A request taken by HttpServerBase: its decoded query parameters.
 */
public class HttpRequest {

    private final Map params;

    HttpRequest(Map params) {
        this.params = params;
    }

    /** Query parameter name -> value (String). */
    public Map getParams() {
        return params;
    }
}
