/*
 * Waits until MainActivity reports that it is ready, then forwards the request parameters to the
 * given WebView as a LOTTERY_STATE notification.
 */
package cn.ixlenia.api.bridge;

import android.os.SystemClock;
import android.webkit.WebView;

import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.event.EventType;

import org.json.JSONObject;

final class LotteryStateTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    LotteryStateTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        // 等待主界面就绪
        while (!MainActivity.isReady) {
            SystemClock.sleep(50);
        }
        NineGameClientApplication.getInstance().getNotificationCenter().sendNotificationToWebView(EventType.LOTTERY_STATE, params,
                3, webView);
    }
}
