/*
 * Builds guarded JavaScript strings and runs them in BrowserTab pages: a callback answer for one
 * tab, or a notification for every live tab.
 */
package cn.ixlenia.api.bridge;

import org.json.JSONObject;

import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.module.event.EventType;

/**
 * Answers pages: a call's result goes to the page's
 * {@code NineGameClientJSBridge.callback(callbackId, result)}, a client notification to
 * {@code NineGameClientJSBridge.onNotification(type, data)} of every open page.
 */
public final class BrowserCallbackHelper {

    static final String JS_OBJECT = "NineGameClientJSBridge";

    private BrowserCallbackHelper() {
    }

    static String callbackScript(String callbackId, JSONObject result) {
        // The window guard makes the script do nothing on a page that lacks the bridge object. For
        // example, id "c1" gives ...callback("c1",{"success":true,"errMsg":"","data":null}); quote
        // turns the id into a JS string literal, and the result's JSON text is itself valid
        // JavaScript.
        return "if(window." + JS_OBJECT + "){" + JS_OBJECT + ".callback("
                + JSONObject.quote(callbackId) + "," + result + ");}";
    }

    static String notificationScript(EventType type, JSONObject data) {
        return "if(window." + JS_OBJECT + "){" + JS_OBJECT + ".onNotification("
                + JSONObject.quote(type.name()) + "," + (data == null ? "null" : data.toString())
                + ");}";
    }

    public static void invokeCallback(BrowserTab tab, String callbackId, JSONObject result) {
        // With no tab or no callback id there is nobody to answer, so the call is dropped.
        if (tab == null || callbackId == null) {
            return;
        }
        tab.runScript(callbackScript(callbackId, result));
    }

    /**
     * Runs {@code url} in the tab: a {@code javascript:} url as a script, any other url is opened.
     * With {@code withCallback} the caller's callback is then told it ran.
     */
    public static void executeScript(BrowserTab tab, String callbackId, String url, boolean withCallback) {
        if (tab == null || url == null) {
            return;
        }
        if (url.startsWith("javascript:")) {
            // The prefix is stripped, and the rest runs as a script in the current page.
            tab.runScript(url.substring("javascript:".length()));
        } else {
            tab.open(url);
        }
        if (withCallback) {
            invokeCallback(tab, callbackId, NineGameClientJSBridge.genCallbackJson(true, "", null));
        }
    }

    /** Tells every open page of a client event. */
    public static void notifyWebViews(EventType type, JSONObject data) {
        // The script is built once and the same string runs in each live tab.
        String script = notificationScript(type, data);
        for (BrowserTab tab : BrowserTab.getLiveTabs()) {
            tab.runScript(script);
        }
    }
}
