/*
 * Buffers stat lines in a shared list guarded by its own lock and uploads them off the calling
 * thread. count stamps each line with the time; it flushes at once when the batch is full, or
 * schedules flushTask for the first line of an empty buffer. flush swaps the buffer for a copy and
 * hands the copy to upload on the background executor.
 */
package cn.ixlenia.biz.stat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.http.ApiCall;
import cn.ixlenia.net.protocol.CommonParams;
import cn.ixlenia.net.request.RequestHelper;

/**
 * Collects stat lines (fields joined by backticks) and uploads them in batches to the stat API:
 * a batch goes out when it holds MAX_BATCH lines or FLUSH_DELAY_MS after its first line.
 */
public class EventStatReporter {

    static final int MAX_BATCH = 20;
    static final long FLUSH_DELAY_MS = 30 * 1000L;

    private static EventStatReporter instance;

    private final List<String> pending = new ArrayList<String>();
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    /**
     * The single instance is created lazily; the method is synchronized so two threads cannot
     * create two instances.
     */
    public static synchronized EventStatReporter getInstance() {
        if (instance == null) {
            instance = new EventStatReporter();
        }
        return instance;
    }

    /** Queues one stat line. */
    public void count(String line) {
        boolean first;
        boolean full;
        synchronized (pending) {
            first = pending.isEmpty();
            // Each line is prefixed with the current time in milliseconds and a backtick.
            pending.add(System.currentTimeMillis() + "`" + line);
            full = pending.size() >= MAX_BATCH;
        }
        // Flushing happens outside the lock: the 20th line flushes at once, while the first line
        // of an empty buffer arms the 30-second timer.
        if (full) {
            flush();
        } else if (first) {
            BackgroundExecutor.postDelayed(flushTask, FLUSH_DELAY_MS);
        }
    }

    public void report(String line) {
        count(line);
    }

    public void reportEvent(String line) {
        count(line);
    }

    public void addEvent(String line) {
        count(line);
    }

    /** Uploads the queued lines now (on a worker thread). */
    public void flush() {
        final List<String> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // The batch is copied and the buffer cleared under the lock, so lines counted during
            // an upload start a new batch.
            batch = new ArrayList<String>(pending);
            pending.clear();
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(batch);
            }
        });
    }

    void upload(List<String> batch) {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        try {
            CommonParams cp = RequestHelper.getCommonParams(app);
            JSONObject data = new JSONObject();
            data.put("lines", new JSONArray(batch));
            cp.setData(data);
            ApiCall call = new ApiCall(app, RequestHelper.buildUrl("/api/client.stat"), null);
            call.setJsonBody(true);
            call.setBody(cp.toString());
            call.execute();
        } catch (JSONException e) {
            Logger.printError(e);
        } catch (RuntimeException e) {
            // A failed batch is logged and is not queued again.
            Logger.warn("stat upload failed, " + batch.size() + " lines dropped: " + e.getMessage());
        }
    }
}
