package cn.ixlenia.lib.datadroid.requestmanager;

import android.os.Bundle;

/** Request listener, called back on the main thread by RequestManager. */
public interface RequestListener {

    /** The request succeeded; data is the bundle its operation returned. */
    void onRequestFinished(Request request, Bundle data);

    /**
     * The request failed; data is an empty bundle, errorType one of RequestManager.ERROR_TYPE_*,
     * statusCode the HTTP status (or -1 when no reply arrived).
     */
    void onRequestError(Request request, Bundle data, int errorType, int statusCode);
}
