/*
 * Adapts the JsCallback interface to NineGameClientJSBridge.callbackJS, so results produced
 * elsewhere reach the page that asked for them.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.biz.account.common.JsCallback;
import cn.ixlenia.biz.base.browser.BrowserTab;

import org.json.JSONObject;

/**
 * 转发回调函数到 Web 端
 *
 */
final class JsCallbackForwarder implements JsCallback {

    @Override
    public void onResult(WebView webView, String callbackId, boolean success, String errMsg, JSONObject retVal) {
        // The WebView must be a BrowserTab, or the cast throws.
        NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, success, errMsg, retVal);
    }
}
