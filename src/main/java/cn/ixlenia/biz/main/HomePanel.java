/*
 * Hosts the home screen: a PanelScrollView whose loadData and setActive the panel drives, plus a
 * loading view. Work arrives as Handler messages whose what is looked up as a MessageType ordinal.
 * handleMessage issues the matching API request with this panel as the listener. onRequestFinished
 * and onRequestError turn each request type code back into a message of the paired MessageType
 * carrying the result bundle. The focus-image request also drives the loading view, the load-time
 * statistic and the error display.
 */
package cn.ixlenia.biz.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.panel.BasePanel;
import cn.ixlenia.biz.main.common.PanelScrollView;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.UiUtil;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.net.api.ApiUrls;

public class HomePanel extends BasePanel
        implements View.OnClickListener, cn.ixlenia.lib.datadroid.requestmanager.RequestListener,
        DownloadEventListener {

    /**
     * Returns the most recently constructed panel, or null if none has been built yet.
     */
    public static HomePanel getInstance() {
        return instance;
    }

    /**
     * Places the camera_switch view into the activity's title bar, so context must be a
     * MainActivity. Registering for the no-image-mode toggle event makes onEvent reload the scroll
     * view.
     */
    public HomePanel(Context context) {
        super(context, R.layout.main_scroll_view);
        View rightBtn = findView(R.id.camera_switch);
        ((MainActivity) context).getTitleBar().setRightView(rightBtn);
        scrollView = (PanelScrollView) findView(R.id.main_scroll_view);
        loadingView = findView(R.id.loading);
        eventCenter = NineGameClientApplication.getInstance().getEventCenter();
        eventCenter.register(EventType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, this);
        setMessageTypes(messageTypes);
        // Overwrites the static instance, so getInstance points at the last panel built.
        instance = this;
    }

    @Override
    public void onEnter(Object data) {
        super.onEnter(data);
        // A non-null argument shows the loading view and calls loadData(true), the same pair the
        // retry click uses. A null argument skips the loading view and passes false.
        if (data != null) {
            UiUtil.setLoading(loadingView, true);
            scrollView.loadData(true);
        } else {
            scrollView.loadData(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        scrollView.setActive(true);
    }

    @Override
    public void onPause() {
        scrollView.setActive(false);
    }

    @Override
    public void onReturn(Object data) {
        scrollView.loadData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llNetWorkUnavailableNotice:
                UiUtil.setLoading(loadingView, true);
                scrollView.loadData(true);
                break;
        }
    }

    @Override
    public void onReload() {
        scrollView.loadData(false);
    }

    @Override
    public void onHide() {
        scrollView.setActive(false);
    }

    @Override
    public void reset() {
        // After the base reset, scrolls back to the top. The successful 4401 response calls this.
        super.reset();
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        switch (msg.type) {
            case TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE:
                scrollView.loadData(true);
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The base handler runs first for every message. msg.what must be an index within
        // messageTypes, or the lookup throws ArrayIndexOutOfBoundsException.
        super.handleMessage(msg);
        switch (messageTypes[msg.what]) {
            case MESSAGE_HEAD_LINES:
                application.getRequestManager().execute(ApiUrls.headLines(), this);
                break;
            case MESSAGE_FOCUS_IMAGE:
                application.getRequestManager().execute(ApiUrls.focusImage(), this);
                // The elapsed-time statistic in onRequestFinished's 4401 branch measures from this
                // timestamp. It is set only here and starts at 0.
                lastRequestTime = System.currentTimeMillis();
                break;
            case MESSAGE_NEW_GAME_RECOMMEND:
                application.getRequestManager().execute(ApiUrls.newGameRecommend(), this);
                break;
            case MESSAGE_HOT_GAME:
                application.getRequestManager().execute(ApiUrls.hotGame(), this);
                break;
            case MESSAGE_OPEN_TEST:
                application.getRequestManager().execute(ApiUrls.openTest(), this);
                break;
            case MESSAGE_DAILY_RECOMEND:
                application.getRequestManager().execute(ApiUrls.dailyRecommend(), this);
                break;
            case MESSAGE_NEW_GAME_EXPECT:
                application.getRequestManager().execute(ApiUrls.newGameExpect(), this);
                break;
            case MESSAGE_NET_GAME_RANK:
                application.getRequestManager().execute(ApiUrls.netGameRank(), this);
                break;
            case MESSAGE_GET_GIFT_INCR_COUNT:
                // The stored last check time is read as a string. When the key is absent, the
                // literal text "null" is passed to giftIncrCount.
                String lastCheckTime = NineGameClientApplication.getInstance().getPrefs()
                        .getString("get_gift_incr_count_last_time", "null");
                application.getRequestManager().execute(ApiUrls.giftIncrCount(lastCheckTime), this);
                break;
            case MESSAGE_GIFT_COUNT_CHANGED:
                // No network call here; only an event is posted.
                eventCenter.post(EventType.GIFT_NEW_COUNT_CHANGED, null);
                break;
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Each request type code is paired with one MessageType, and the result bundle is
        // forwarded in a new message. Codes not listed are ignored. onRequestError repeats the
        // same pairing, so both switches must change together.
        switch (request.getRequestType()) {
            case 4501: {
                Message msg = obtainMessage(MessageType.MESSAGE_HEAD_LINES);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4401: {
                Logger.log("show home page");
                // Seconds since lastRequestTime, formatted with one decimal: 1840 ms gives 1.84,
                // which is reported as "1.8".
                double use = (System.currentTimeMillis() - lastRequestTime) / 1000.0;
                StatHelper.report(null, "requesttime", "sy", NetworkMonitor.getNetworkType().getName(),
                        String.format("%.1f", use));
                Message msg = obtainMessage(MessageType.MESSAGE_FOCUS_IMAGE);
                msg.setData(resultData);
                sendMessage(msg);
                // Success on this code alone hides the loading view and scrolls the panel to the
                // top.
                UiUtil.setLoading(loadingView, false);
                reset();
            }
            break;
            case 4901: {
                Message msg = obtainMessage(MessageType.MESSAGE_NEW_GAME_RECOMMEND);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4601: {
                Message msg = obtainMessage(MessageType.MESSAGE_HOT_GAME);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 5001: {
                Message msg = obtainMessage(MessageType.MESSAGE_OPEN_TEST);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4301: {
                Message msg = obtainMessage(MessageType.MESSAGE_DAILY_RECOMEND);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4801: {
                Message msg = obtainMessage(MessageType.MESSAGE_NEW_GAME_EXPECT);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4701: {
                Message msg = obtainMessage(MessageType.MESSAGE_NET_GAME_RANK);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 5101: {
                Message msg = obtainMessage(MessageType.MESSAGE_GET_GIFT_INCR_COUNT);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
        }
    }

    @Override
    public void onRequestError(Request request, Bundle resultData, int errorCode, int errorType) {
        // Errors send the same messages as successes, with whatever bundle the error carries.
        // errorCode and errorType are not used.
        switch (request.getRequestType()) {
            case 4501: {
                Message msg = obtainMessage(MessageType.MESSAGE_HEAD_LINES);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4401: {
                Message msg = obtainMessage(MessageType.MESSAGE_FOCUS_IMAGE);
                msg.setData(resultData);
                sendMessage(msg);
                // Only this code reports a loading error and replaces the loading view with an
                // error display, flagged when the network type is UNAVAILABLE. This panel is
                // passed as the click listener, and its onClick retries on the network notice id.
                StatHelper.report(null, "loadingerror", "sy", NetworkMonitor.getNetworkType().getName(), null);
                UiUtil.showError(loadingView, NetworkMonitor.getNetworkType() == NetworkInfo.UNAVAILABLE, this);
            }
            break;
            case 4901: {
                Message msg = obtainMessage(MessageType.MESSAGE_NEW_GAME_RECOMMEND);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4601: {
                Message msg = obtainMessage(MessageType.MESSAGE_HOT_GAME);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 5001: {
                Message msg = obtainMessage(MessageType.MESSAGE_OPEN_TEST);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4301: {
                Message msg = obtainMessage(MessageType.MESSAGE_DAILY_RECOMEND);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4801: {
                Message msg = obtainMessage(MessageType.MESSAGE_NEW_GAME_EXPECT);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 4701: {
                Message msg = obtainMessage(MessageType.MESSAGE_NET_GAME_RANK);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
            case 5101: {
                Message msg = obtainMessage(MessageType.MESSAGE_GET_GIFT_INCR_COUNT);
                msg.setData(resultData);
                sendMessage(msg);
            }
            break;
        }
    }

    private PanelScrollView scrollView;
    private View loadingView;

    private long lastRequestTime;
    /**
     * Cached because values() returns a new array on each call. Indices follow the enum's
     * declaration order.
     */
    private static final MessageType[] messageTypes = MessageType.values();

    /**
     * Public and static, assigned in the constructor and read by getInstance.
     */
    public static HomePanel instance;

}
