/*
 * Copies an HTTP response body into a caller's stream, trying again after an I/O error. Bytes
 * already written are never rewound. A later try asks only for the rest of the body, and the code
 * handles both kinds of reply: a 206 continues the body, and the bytes a 200 resends are dropped.
 * Only IOException leads to another try. The outer finally closes the output stream whether the
 * result is success, failure or an unchecked exception.
 */
package cn.ixlenia.api.download;

import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP into a stream. A failed connection is tried again up to the given
 * number of times, continuing after the bytes already written (a Range request; a server that
 * answers the whole file again has those bytes skipped). The stream is always closed.
 */
public class Downloader {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * @param retries how many times a failed try is repeated
     * @param listener may be null
     * @return true when the whole body was written
     */
    public static boolean download(String url, OutputStream out, int retries, DownloadListener listener) {
        // Bytes already in out across all tries: it sets the Range start and the skip count for a
        // later try.
        long written = 0;
        Exception lastError = null;
        try {
            // Runs retries + 1 tries; with retries below zero no try is made and onError gets a
            // null error.
            for (int attempt = 0; attempt <= retries; attempt++) {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    // The first try sends no Range header; a later one sends, for example,
                    // "bytes=5000-" after 5000 bytes were written.
                    if (written > 0) {
                        conn.setRequestProperty("Range", "bytes=" + written + "-");
                    }
                    int code = conn.getResponseCode();
                    // Any other status, such as a 416 reply to a Range request, counts as a failed
                    // try and is tried again.
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("unexpected status code " + code + " for " + url);
                    }
                    long length = conn.getContentLength();
                    long skip = 0;
                    long total;
                    // With a 206 reply the length covers only the rest, so written is added: 5000
                    // written plus 7000 sent gives a total of 12000.
                    if (code == HttpURLConnection.HTTP_PARTIAL) {
                        total = length < 0 ? -1 : written + length;
                    } else {
                        // A 200 reply sends the whole body again, so the first written bytes are
                        // dropped. With 5000 written and a first read of 8192 bytes, the offset is
                        // 5000 and 3192 bytes are written.
                        skip = written;
                        total = length;
                    }
                    in = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        int offset = 0;
                        if (skip > 0) {
                            int skipped = (int) Math.min(skip, read);
                            skip -= skipped;
                            offset = skipped;
                        }
                        if (read > offset) {
                            out.write(buffer, offset, read - offset);
                            written += read - offset;
                            if (listener != null) {
                                listener.onProgress(written, total);
                            }
                        }
                    }
                    // onComplete comes before out is closed; the close happens in the outer
                    // finally, after the return.
                    out.flush();
                    if (listener != null) {
                        listener.onComplete();
                    }
                    return true;
                } catch (IOException e) {
                    lastError = e;
                    Logger.warn("download " + url + " try " + (attempt + 1) + " failed: " + e);
                } finally {
                    JsonUtil.closeQuietly(in);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        } finally {
            JsonUtil.closeQuietly(out);
        }
        // Reached only after every try failed; lastError is the last try's exception.
        if (listener != null) {
            listener.onError(lastError);
        }
        return false;
    }
}
