/*
 * Maps each request type id to an Operation class, then runs each request on a pool of three
 * daemon worker threads. A worker creates a fresh operation instance, calls execute with the
 * application context, and hands the result or failure to deliver, which posts the matching
 * listener callback to the main looper. An ApiCall.HttpException becomes a connection error
 * carrying its status code; anything else, an unmapped type included, becomes a data error with
 * status -1.
 */
package cn.ixlenia.lib.datadroid.requestmanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.ixlenia.lib.datadroid.e.Operation;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.http.ApiCall;
import cn.ixlenia.net.request.*;

/**
 * Runs requests: the operation class registered for the request's type id runs on a worker
 * thread; its bundle goes to the listener's success callback on the main thread, and a
 * DataException, a failed call or any other error goes to the failure callback.
 */
public class RequestManager {

    public static final int ERROR_TYPE_CONNEXION = 1;
    public static final int ERROR_TYPE_DATA = 2;

    /**
     * Several ids may share one class: 4801, 4901, 5001 and 5301 all run ColumnGameList, each
     * receiving a Request whose type id still differs.
     */
    private static final SparseArray<Class<? extends Operation>> OPERATIONS = new SparseArray<Class<? extends Operation>>();

    static {
        OPERATIONS.put(1001, GameInfosRequest.class);
        OPERATIONS.put(1101, GameInfoByIds.class);
        OPERATIONS.put(1201, UpdatableAppsRequest.class);
        OPERATIONS.put(1301, AppGameCheck.class);
        OPERATIONS.put(1401, GameIdForPkgRequest.class);
        OPERATIONS.put(1501, UpgradeRequest.class);
        OPERATIONS.put(1601, NotificationListRequest.class);
        OPERATIONS.put(3401, ClientParamRequest.class);
        OPERATIONS.put(3501, NetGameInfoListRequest.class);
        OPERATIONS.put(3601, KaMsgListRequest.class);
        OPERATIONS.put(3701, KaMsgListByIdsRequest.class);
        OPERATIONS.put(4301, DailyRecommendCombine.class);
        OPERATIONS.put(4401, FocusMapCombine.class);
        OPERATIONS.put(4501, HeadlinesCombine.class);
        OPERATIONS.put(4601, HotGameCombine.class);
        OPERATIONS.put(4701, NetGameRankCombine.class);
        OPERATIONS.put(4801, ColumnGameList.class);
        OPERATIONS.put(4901, ColumnGameList.class);
        OPERATIONS.put(5001, ColumnGameList.class);
        OPERATIONS.put(5301, ColumnGameList.class);
        OPERATIONS.put(5401, UpgradeTemplatesRequest.class);
        OPERATIONS.put(5501, ReportRequest.class);
        OPERATIONS.put(5101, GiftIncrCount.class);
        OPERATIONS.put(5201, GenericRequest.class);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three requests run at once and the rest wait in the pool's queue; daemon threads do
     * not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "request-worker");
            t.setDaemon(true);
            return t;
        }
    });

    public RequestManager(Context context) {
        // Keeps the application context so a passed Activity is not held by the workers; falls
        // back to the given context when that is null.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void execute(final Request request, final RequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Defaults used by the failure path unless the HttpException branch overwrites
                // them.
                int errorType = ERROR_TYPE_DATA;
                int statusCode = -1;
                try {
                    Class<? extends Operation> type = OPERATIONS.get(request.getRequestType());
                    if (type == null) {
                        throw new IllegalArgumentException("no operation for request type " + request.getRequestType());
                    }
                    // newInstance needs a public no-argument constructor; a failure there lands in
                    // the Throwable catch as a data error.
                    final Bundle result = type.newInstance().execute(context, request);
                    deliver(request, listener, result, false, 0, 0);
                    // Returning here keeps the failure delivery below from also running.
                    return;
                } catch (ApiCall.HttpException e) {
                    errorType = ERROR_TYPE_CONNEXION;
                    statusCode = e.statusCode;
                    Logger.warn("request " + request.getRequestType() + " failed: " + e.getMessage());
                } catch (Throwable e) {
                    Logger.warn("request " + request.getRequestType() + " failed: " + e);
                }
                // Failure listeners get a new empty bundle, never partial data.
                deliver(request, listener, new Bundle(), true, errorType, statusCode);
            }
        });
    }

    public void request(Request request, RequestListener listener) {
        execute(request, listener);
    }

    private void deliver(final Request request, final RequestListener listener, final Bundle data, final boolean failed,
                         final int errorType, final int statusCode) {
        // With no listener the request still runs; only its outcome is dropped.
        if (listener == null) {
            return;
        }
        // Posting moves the callback to the main thread, in the order the workers posted them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    listener.onRequestError(request, data, errorType, statusCode);
                } else {
                    listener.onRequestFinished(request, data);
                }
            }
        });
    }
}
