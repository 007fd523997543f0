/*
 * Carries an HTTP status, a text body and extra headers for HttpServerBase to write.
 */
package cn.ixlenia.biz.quickdown;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text reply of HttpServerBase; new HttpResponse(text) answers 200 with a text/html body.
 */
public class HttpResponse {

    private final QuickDownloadError status;
    private final String body;
    /**
     * Because the map is a LinkedHashMap, headers are written in the order they were first added.
     * Adding a name again replaces its value in place.
     */
    private final Map headers = new LinkedHashMap();

    public HttpResponse(String body) {
        this(QuickDownloadError.OK, body);
    }

    public HttpResponse(QuickDownloadError status, String body) {
        this.status = status;
        // The body may be null, and the server then sends an empty body with Content-Length 0.
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public QuickDownloadError getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public Map getHeaders() {
        return headers;
    }
}
