/*
 * Turns on remote debugging of WebView contents for the whole process; the controller posts it to
 * the UI thread.
 */
package cn.ixlenia.module.log;

import android.webkit.WebView;

/**
 * 用于调试 WebView 的 Task
 *
 */
class DebugWebViewTask implements Runnable {
    final LogLevelController owner;

    DebugWebViewTask(final LogLevelController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        WebView.setWebContentsDebuggingEnabled(true);
    }
}
