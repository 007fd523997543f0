/*
 * Reports the outcome, error text and result JSON under the page's callback id.
 */
package cn.ixlenia.biz.account.common;

import android.webkit.WebView;

import org.json.JSONObject;

/** 把帐号操作的结果回传给网页 (JS bridge) */
public interface JsCallback {
    void onResult(WebView webView, String callbackId, boolean success, String errMsg, JSONObject retVal);
}
