/*
 * Runs a resumable HTTP download of one file and drives a DownloadCallback through its steps. run
 * takes a lock per absolute path, so two tasks never write the same file at once. download then
 * loops over connection attempts: each resumes from the current file length, streams into the file
 * and reports progress. The paused and cancelled flags are set from other threads and checked
 * between steps. stateLock ties those checks to the callbacks that store a running state.
 */
package cn.ixlenia.module.download;

import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one record's file over HTTP on a worker thread, continuing after the bytes already
 * in the file, and reports each step to its DownloadCallback. A failed connection or read is
 * retried (onRetry) up to MAX_RETRY times, then reported as ReachMaxRetryException; a write to
 * the file that fails is reported at once with its IOException; a status other than 200/206
 * ends with WrongStatusCodeException and an empty body with ZeroContentLengthException.
 * pause() stops it with onPause; cancel() stops it without a callback.
 */
public class DownloadTask implements Runnable {

    /**
     * Counts retries after the first attempt, so at most four connections are made before
     * ReachMaxRetryException.
     */
    public static final int MAX_RETRY = 3;
    /** One lock per file: a task resumed while the paused one still ends waits for it. */
    private static final Map<String, Object> FILE_LOCKS = new HashMap<String, Object>();
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final long PROGRESS_INTERVAL = 1000;

    public final DownloadRecord record;
    private final File file;
    private final DownloadCallback callback;
    /** Seconds waited before retry n is RETRY_DELAY * n. */
    private static final int RETRY_DELAY = 2;
    /**
     * volatile so the worker thread sees a stop set from another thread at its next check without
     * taking stateLock.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;
    /**
     * Held around the callbacks that store a running state, so that once pause() or cancel()
     * returns none of them can overwrite the state the service stores for the stop.
     */
    private final Object stateLock = new Object();

    public DownloadTask(DownloadRecord record, File file, DownloadCallback callback) {
        this.record = record;
        this.file = file;
        this.callback = callback;
    }

    /**
     * Taking stateLock means that once this returns, no onReceiveFileLength, onProgressUpdate or
     * onRetry can begin, since each of those checks stopped() under the same lock. The worker
     * calls onPause at its next check.
     */
    public void pause() {
        synchronized (stateLock) {
            paused = true;
        }
    }

    /**
     * Like pause, but the run ends without a callback. If both flags are set, cancel wins, because
     * finishStopped checks cancelled.
     */
    public void cancel() {
        synchronized (stateLock) {
            cancelled = true;
        }
    }

    private boolean stopped() {
        return paused || cancelled;
    }

    /** Calls onPause for a pause; a cancel ends silently. */
    private void finishStopped() {
        if (!cancelled) {
            callback.onPause();
        }
    }

    @Override
    public void run() {
        Object fileLock;
        // The map is guarded by its own monitor. A lock is created the first time a path is used
        // and is never removed.
        synchronized (FILE_LOCKS) {
            fileLock = FILE_LOCKS.get(file.getAbsolutePath());
            if (fileLock == null) {
                fileLock = new Object();
                FILE_LOCKS.put(file.getAbsolutePath(), fileLock);
            }
        }
        // Held for the whole download, so a second task for the same path waits here until the
        // first returns.
        synchronized (fileLock) {
            download();
        }
    }

    private void download() {
        // Called before any stop check, so a task paused before it ran still reports onPrepare and
        // then onPause.
        callback.onPrepare();
        int retryCount = 0;
        long startTime = System.currentTimeMillis();
        // Set from the file length of the first attempt only (-1 means not yet set). The final
        // average speed therefore counts the bytes gained across all attempts.
        long startBytes = -1;
        while (true) {
            if (stopped()) {
                finishStopped();
                return;
            }
            long downloaded = file.exists() ? file.length() : 0;
            if (startBytes < 0) {
                startBytes = downloaded;
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                conn = (HttpURLConnection) new URL(record.downloadUrl).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // Asks for the rest of the file; for example, bytes=5000- when 5000 bytes are on
                // disk. An empty or missing file asks for everything.
                if (downloaded > 0) {
                    conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }
                int code = conn.getResponseCode();
                // 416 is taken as completion only when the length on disk equals
                // record.fileLength. It then reports speed 0, with no onReceiveFileLength or
                // progress update. Any other 416 fails the status check below and ends without
                // retry.
                if (code == 416 && downloaded > 0 && downloaded == record.fileLength) {
                    // The file on disk is already whole.
                    callback.onComplete(downloaded, downloaded, 0);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    callback.onError(downloaded, new WrongStatusCodeException(
                            "status " + code + " for " + record.downloadUrl), retryCount);
                    return;
                }
                // The count restarts at 0 because this response carries the file from its first
                // byte.
                if (code == HttpURLConnection.HTTP_OK) {
                    // The server sends the whole file again.
                    downloaded = 0;
                }
                // getContentLength gives -1 when the length is unknown. It counts only this
                // response, not the bytes already on disk.
                long contentLength = conn.getContentLength();
                if (contentLength == 0) {
                    callback.onError(downloaded, new ZeroContentLengthException(
                            "empty body for " + record.downloadUrl), retryCount);
                    return;
                }
                // The total is the bytes kept plus this response: 5000 on disk and a 206 of 15000
                // give 20000. An unknown length gives 0, which the end of the run replaces with
                // the bytes actually written.
                long fileLength = contentLength < 0 ? 0 : downloaded + contentLength;
                synchronized (stateLock) {
                    if (stopped()) {
                        finishStopped();
                        return;
                    }
                    callback.onReceiveFileLength(downloaded, fileLength);
                }
                in = conn.getInputStream();
                try {
                    // Appends only for 206; for 200 the file is truncated and written from the
                    // start. A failure to open is reported at once, because only IOExceptions
                    // reaching the outer catch are retried.
                    out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
                } catch (IOException e) {
                    callback.onError(downloaded, e, retryCount);
                    return;
                }
                byte[] buffer = new byte[8192];
                long lastTime = System.currentTimeMillis();
                long lastBytes = downloaded;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    try {
                        // A failed write ends the run at once. A failed in.read instead propagates
                        // to the outer catch and is retried.
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        callback.onError(downloaded, e, retryCount);
                        return;
                    }
                    downloaded += read;
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= PROGRESS_INTERVAL) {
                        // Bytes per second over the last interval: 300000 bytes in 1500 ms gives
                        // 300000 * 1000 / 1500 = 200000.
                        int speed = (int) ((downloaded - lastBytes) * 1000 / (now - lastTime));
                        synchronized (stateLock) {
                            if (!stopped()) {
                                callback.onProgressUpdate(downloaded, fileLength, speed);
                            }
                        }
                        lastTime = now;
                        lastBytes = downloaded;
                    }
                    // Checked after every buffer, so a stop takes effect after at most one more
                    // read of up to 8192 bytes.
                    if (stopped()) {
                        finishStopped();
                        return;
                    }
                }
                // Closing can still fail while flushing, and that is reported as an error, not as
                // completion. The finally block closes out again quietly.
                try {
                    out.close();
                } catch (IOException e) {
                    callback.onError(downloaded, e, retryCount);
                    return;
                }
                // Average over the whole run, retry waits included: 4000000 bytes gained in 8000
                // ms gives 500000. elapsed is at least 1 so the division never divides by zero.
                long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                int avgSpeed = (int) ((downloaded - startBytes) * 1000 / elapsed);
                callback.onProgressUpdate(downloaded, fileLength == 0 ? downloaded : fileLength, avgSpeed);
                callback.onComplete(downloaded, fileLength == 0 ? downloaded : fileLength, avgSpeed);
                return;
            } catch (IOException e) {
                // Connecting or reading failed.
                Logger.warn("download " + record.downloadUrl + " failed: " + e);
                // On the fourth failure the run ends and reports retryCount - 1 = 3, the retries
                // actually made, together with the current file length.
                retryCount++;
                if (retryCount > MAX_RETRY) {
                    callback.onError(file.exists() ? file.length() : 0,
                            new ReachMaxRetryException(e.toString()), retryCount - 1);
                    return;
                }
                int timeout = RETRY_DELAY * retryCount;
                synchronized (stateLock) {
                    if (stopped()) {
                        finishStopped();
                        return;
                    }
                    callback.onRetry(retryCount, timeout);
                }
                // The wait is cut into 100 ms sleeps so a pause or cancel ends it within about 100
                // ms. Retries 1, 2 and 3 sleep 20, 40 and 60 times.
                for (int i = 0; i < timeout * 10 && !stopped(); i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // An interrupt ends the wait early, and the loop goes on to its next
                        // attempt.
                        break;
                    }
                }
            } finally {
                // Runs on every exit from an attempt, including the returns inside the try.
                // Streams and the connection are released before a retry or the end of the run.
                JsonUtil.closeQuietly(out);
                JsonUtil.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
