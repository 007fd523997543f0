/*
 * Supplies the status codes and reason phrases that HttpServerBase writes into the status line,
 * such as "HTTP/1.0 404 Not Found".
 */
package cn.ixlenia.biz.quickdown;

/**
 * HTTP statuses of the quick-download server.
 */
public enum QuickDownloadError {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found");

    private final int code;
    private final String description;

    QuickDownloadError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
