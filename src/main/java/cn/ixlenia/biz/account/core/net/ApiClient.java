/*
 * Sends one account service call per request as a JSON POST over HttpURLConnection and maps every
 * outcome to an ApiResult. call and execute turn a request object into the data part, while post
 * takes a URL and data that is already serialized. Both paths end in send, which wraps the data in
 * the envelope, does the exchange and parses the reply. Each call blocks until it is done, so it
 * belongs on a background thread.
 */
package cn.ixlenia.biz.account.core.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.a.sdk.JsonProvider;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * 帐号(登录)服务端客户端：把请求以 JSON POST 到服务地址，
 * 请求体 {"id", "service", "client": {"appId"}, "data": {...}}，响应 {"code", "msg", "data"}。
 * 服务地址取 setBaseUrl 设置的值，否则取资源 R.string.account_server_url。
 * 永不返回 null：网络失败为 -3，无响应或响应无法解析为 99。
 */
public class ApiClient {

    private static final int TIMEOUT_MS = 15000;
    /**
     * volatile, so a URL set on one thread is seen by the request threads; null means falling back
     * to the string resource.
     */
    private static volatile String baseUrl = null;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        String url = baseUrl;
        // Returns null when no URL was set and no context is stored yet, and send then reports
        // code -3.
        if (url == null && AccountState.appContext != null) {
            url = AccountState.appContext.getString(R.string.account_server_url);
        }
        return url;
    }

    public static ApiResult call(String service, Object request, String appId) {
        return new ApiClient().execute(service, request, appId);
    }

    /** 直接使用给定地址(为空时用服务地址)和已序列化的 data */
    public static ApiResult post(String url, String service, String dataJson, String appId) {
        JSONObject data;
        try {
            // Null or empty dataJson sends an empty data object; text that isn't a JSON object
            // fails with code 10 before any connection is opened.
            data = dataJson != null && dataJson.length() > 0 ? new JSONObject(dataJson) : new JSONObject();
        } catch (JSONException e) {
            return ApiResult.failure(10, "请求参数错误");
        }
        return new ApiClient().send(url != null && url.length() > 0 ? url : getBaseUrl(), service, data, appId);
    }

    public ApiResult execute(String service, Object request, String appId) {
        JSONObject data;
        // JsonRequest subclasses serialize through toJson and a JSONObject is sent as it is. Any
        // other type, including null or a String, sends empty data.
        if (request instanceof JsonProvider) {
            data = ((JsonProvider) request).toJson();
        } else if (request instanceof JSONObject) {
            data = (JSONObject) request;
        } else {
            data = new JSONObject();
        }
        return send(getBaseUrl(), service, data, appId);
    }

    private ApiResult send(String url, String service, JSONObject data, String appId) {
        if (url == null || url.length() == 0) {
            return ApiResult.failure(-3, "网络错误，请稍后再试");
        }
        String body;
        try {
            JSONObject client = new JSONObject();
            client.put("appId", appId != null ? appId : "");
            JSONObject envelope = new JSONObject();
            // The id is just the send time in milliseconds.
            envelope.put("id", System.currentTimeMillis());
            envelope.put("service", service);
            envelope.put("client", client);
            envelope.put("data", data != null ? data : new JSONObject());
            body = envelope.toString();
        } catch (JSONException e) {
            return ApiResult.failure(10, "请求参数错误");
        }

        String response;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The 15-second limit applies separately to connecting and to each blocking read.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes("UTF-8");
            // Fixed-length mode declares the UTF-8 byte count rather than the char count; the two
            // differ whenever the body holds non-ASCII text.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Any status other than 200 becomes code 99 without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("ApiClient", service, "http " + conn.getResponseCode());
                return ApiResult.failure(99, "网络没有响应，请稍后再试");
            }
            response = readAll(conn.getInputStream());
        } catch (IOException e) {
            Logger.warn("ApiClient", service, "io error: " + e.getMessage());
            return ApiResult.failure(-3, "网络错误，请稍后再试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject json = new JSONObject(response);
            // A reply with no code counts as 99, a missing msg becomes empty, and data is null
            // unless it is a JSON object. For example, {"code":1} yields success with null data,
            // while an empty body fails to parse and gives 99.
            return new ApiResult(json.optInt("code", 99), json.optString("msg", ""), json.optJSONObject("data"));
        } catch (JSONException e) {
            Logger.warn("ApiClient", service, "bad response");
            return ApiResult.failure(99, "网络没有响应，请稍后再试");
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
