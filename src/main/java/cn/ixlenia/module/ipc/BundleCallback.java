package cn.ixlenia.module.ipc;

import android.os.Bundle;

/**
 * Receives one message passed between the UI process and the background process: its code and
 * the Bundle that came with it.
 */
public interface BundleCallback {
    void onResult(int what, Bundle data);
}
