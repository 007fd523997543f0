/*
 * Keeps the flexible parameter set in step with the server and with a copy saved in shared
 * preferences. loadLocal replays the saved list on a background thread. checkUpdate starts a
 * server request at most once a day, and the request callbacks parse the reply, save the list with
 * both timestamps, and apply it. Applying a list rebuilds the FlexParams cache and reports the
 * changed keys to this process's event bus and to the other process. The loading flag stops a
 * second request from starting while one is pending.
 */
package cn.ixlenia.module.flex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestListener;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.ipc.BackProcMessenger;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flex 参数加载器
 * <p>
 *
 */
public class FlexParamLoader implements RequestListener, FlexParamControl {

    /**
     * 是否正在加载
     */
    private boolean loading = false;

    /**
     * 同意开始时间
     */
    private long startTime;
    // 确定全局唯一 请求标识
    private static final int REQEUST_ID_LOAD = 3401;

    private Context context;

    /**
     * 构造函数
     *
     * @param context
     */
    public FlexParamLoader(Context context) {
        this.context = context;
        // Fixed default for the server timestamp that is sent before any server time has been
        // saved; Calendar months start at 0, so the month argument 0 means January.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2013, 0, 1, 0, 0);
        startTime = calendar.getTimeInMillis();
    }

    @Override
    public void loadLocal() {
        BackgroundExecutor.execute(new LocalParamTask(this));
    }

    @Override
    public void checkUpdate() {
        Logger.debug("init");
        long now = System.currentTimeMillis();
        // The stored check time defaults to 0, so the first call on a device always fetches.
        // Example: if the last check was at T, a call at T + 25 h fetches, a call at T + 23 h does
        // nothing, and a clock set back before T also fetches.
        long time = NineGameClientApplication.getInstance().getPreferences().getLong(
                "pref_check_client_param_last_time", 0);
        // 如果现在的时间小于上次获取的时间或者大于上次获取的时间一天,重新请求服务器
        if (!loading && (now < time || now - time > 1000 * 60 * 60 * 24)) {
            // Set before the request goes out and cleared in handleServerResponse, which both
            // callbacks reach for this request id, so repeated calls while waiting do not stack
            // requests.
            loading = true;
            fetchFromServer();
            Logger.debug("now start loading client param from server");
        }
    }

    /**
     * 从服务器取参数
     */
    private void fetchFromServer() {
        // Sends the server time saved from the last accepted reply, or startTime before the first
        // one.
        String time = String.valueOf(NineGameClientApplication.getInstance().getPreferences().getLong(
                "pref_client_param_server_last_time", startTime));
        String deviceStr = BusinessUtil.getDeviceIMEI(context);
        if (deviceStr == null) {
            deviceStr = "";
        }
        Request request = ApiUrls.getClientParamRequest(time, deviceStr);
        NineGameClientApplication.getInstance().getRequestManager().execute(request, this);
    }

    /**
     * 处理网络回调
     *
     */
    private void handleServerResponse(Bundle resultData) {
        // -1 marks a reply with no time field; such a reply, or one with no list, is neither saved
        // nor applied.
        long serverTime = -1;
        if (resultData != null) {
            // Any exception while parsing is swallowed so that loading is still reset below.
            try {
                JSONObject result = new JSONObject(resultData.getString("responseData"));
                JSONArray array = null;
                if (result != null) {
                    if (result.has("list")) {
                        array = result.getJSONArray("list");
                    }
                    if (result.has("time")) {
                        serverTime = JsonUtil.getLong(result, "time");
                    }
                    Logger.debug(array.toString());
                }
                if (array != null && serverTime != -1) {
                    // commit .
                    SharedPreferences.Editor editor = NineGameClientApplication.getInstance().getPreferences()
                            .edit();
                    editor.putString("pref_flex_client_param",
                            array == null ? "[]"
                                    : array.toString());
                    // Saving the local check time restarts checkUpdate's one-day window; commit
                    // writes synchronously, so the list is stored before it is applied.
                    editor.putLong("pref_check_client_param_last_time",
                            System.currentTimeMillis());
                    editor.putLong("pref_client_param_server_last_time",
                            serverTime);
                    editor.commit();
                    applyParams(array);
                }

            } catch (Exception e) {
                // parse error.
            }
        }
        // Reached on success, on failure and on a null bundle, since onRequestError routes here
        // too.
        this.loading = false;
    }

    /**
     * 把网络获取参数应用
     *
     * @param array JSONArray
     */
    private void applyParams(JSONArray array) {
        // Cleared first, so keys absent from the new list drop out of the cache; the values it held
        // are kept aside to compare with.
        HashMap previous = FlexParams.clear();
        // Collects only keys that are new or whose value differs from the previous cache; keys
        // dropped from the list are not reported. Example: previous {a=1} and list [{a:1},{b:2}]
        // give {"b":"2"}, which is posted even when empty as "{}".
        JSONObject changes = new JSONObject();
        if (array != null) {
            int length = array == null ? 0 : array.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject each = array.getJSONObject(i);
                    String key = each.getString("key");
                    String value = each.getString("value");
                    // Stored before the change check, so every readable entry reaches the cache
                    // whether or not it changed.
                    FlexParams.put(key, value);
                    // Comparison ignores case, so a change only in letter case is not reported.
                    // Entries lacking key or value are skipped.
                    if (key != null && value != null && !value.equalsIgnoreCase((String) previous.get(key))) {
                        // 数值有变化
                        changes.put(key, value);
                        Logger.debug("value changes! notify value change to user:" + value);
                    }
                } catch (JSONException e) {
                    // JSON解析错误
                }
            }
        }
        notifyChange(changes.toString());
    }

    /**
     * 把网络获取参数应用
     *
     * @param json String
     */
    final void applyJsonParams(String json) {
        JSONArray array = null;
        // A null string does nothing and leaves the cache as it is; an unparsable one leaves array
        // null, so applyParams clears the cache and reports no changes.
        if (json != null) {
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                Logger.error("failed to setClientParam : "
                        + e);
            }
            applyParams(array);
        }

    }

    /**
     * 发送FlexParamCenge消息，跨进程
     *
     * @param json String， 变化的FlexParam
     */
    public void notifyChange(String json) {
        // Listeners in this process get the JSON string directly; the other process gets it keyed
        // by the event type's ordinal, so both sides depend on the enum order.
        NineGameClientApplication.getInstance().getEventBus()
                .post(EventType.FLEX_PARAM_CHANGES, json);
        BackProcMessenger.sendString(EventType.FLEX_PARAM_CHANGES.ordinal(), json);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only responses whose request type is REQEUST_ID_LOAD are handled; any other response
        // leaves loading unchanged.
        switch (request.getRequestType()) {
            case REQEUST_ID_LOAD:
                handleServerResponse(resultData);
                break;
        }
    }

    @Override
    public void onRequestError(Request request, Bundle resultData, int errorType,
                                  int errorCode) {
        switch (request.getRequestType()) {
            case REQEUST_ID_LOAD:
                // Error bundles go through the same parser; one without a usable list and time
                // only clears loading.
                handleServerResponse(resultData);
                break;
        }
    }
}
