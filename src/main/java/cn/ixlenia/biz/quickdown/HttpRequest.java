package cn.ixlenia.biz.quickdown;

import java.util.Map;

/**
 * A request taken by HttpServerBase: method, path and the decoded query parameters.
 */
public class HttpRequest {

    private final String method;
    private final String path;
    private final Map params;

    HttpRequest(String method, String path, Map params) {
        this.method = method;
        this.path = path;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /** Query parameter name -> value (String). */
    public Map getParams() {
        return params;
    }
}
