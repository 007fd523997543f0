/*
 * Shows a rotating strip of focus images built from ad data and sends a tap on the current image
 * to that ad's link. onShow starts the FocusImageView and sends a MESSAGE_FOCUS_IMAGE message
 * through HomePanel. onPause pauses the view, and onHide stops it and removes this panel's handler
 * for that message type. handleMessage parses the Bundle's JSON into focusItems, whose order
 * matches the image positions that clickCurrent reads back.
 */
package cn.ixlenia.biz.main;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.ixlenia.biz.base.page.PageLifecycle;
import cn.ixlenia.biz.main.common.BasePanel;
import cn.ixlenia.biz.main.common.FocusImageView;
import cn.ixlenia.biz.main.common.PanelLifecycle;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.model.pojo.AdItem;
import cn.ixlenia.model.pojo.AdStatData;
import cn.ixlenia.module.log.Logger;

import java.util.List;

public class FocusImagePanel extends BasePanel implements
        PageLifecycle, PanelLifecycle {

    private FocusImageView imageView;
    /**
     * Parsed AdItem list. Index i here is image i in imageUrls, so clickCurrent can map the view's
     * current position back to an item.
     */
    private List focusItems;
    private String[] imageUrls;

    public FocusImagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new FocusImageView(context);
        addView(imageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The panel itself is registered as the image view's click listener.
        imageView.setOnImageClickListener(this);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onShow(int flag) {
        imageView.start();
        Message message = HomePanel.getInstance().obtainMessage(this,
                MessageType.MESSAGE_FOCUS_IMAGE);
        HomePanel.getInstance().sendMessage(message);
    }

    @Override
    public void onPause(int flag) {
        imageView.pause();
    }

    @Override
    public void onHide() {
        imageView.stop();
        HomePanel.getInstance().removeHandler(MessageType.MESSAGE_FOCUS_IMAGE,
                this);
    }

    @Override
    public boolean handleMessage(Message msg) {

        long startTime = System.currentTimeMillis();
        String jsonStr = msg.getData().getString("focusMapImagesData");

        if (!TextUtils.isEmpty(jsonStr)) {
            setLoadState(STATE_SHOWN, true);
            focusItems = AdItem.parseList(
                    JsonUtil.parseArray(jsonStr));
            if (focusItems != null) {
                bindAdStatViews(imageView, AdItem.toStatList("focus image", focusItems, "sy"));
            }

            // count is 0 when parsing gives null.
            int count = focusItems == null ? 0 : focusItems.size();

            // With count 0, imageUrls is not rebuilt, so setData receives the previous array, or
            // null before any data has loaded.
            if (count > 0) {
                imageUrls = new String[count];
                for (int i = 0; i < count; i++) {
                    AdItem item = (AdItem) focusItems.get(i);
                    imageUrls[i] = item.imageUrl;
                }
            }
            imageView.setData(imageUrls);
        } else {
            setLoadState(STATE_EMPTY, true);
        }

        // Runs in both branches. Elapsed milliseconds are sent as seconds with three decimals, so
        // 1234 ms becomes 1.234, along with the network type name.
        StatHelper.stat(null, "loadingtime", "sy",
                String.format("%.3f", (System.currentTimeMillis() - startTime)
                        / 1000.0), NetworkMonitor.getNetworkType().getName());

        Logger.debug("finishing invalidate view");

        return true;

    }

    @Override
    public void clickCurrent() {
        int position = imageView.getCurrentPosition();
        // A position outside the list raises the IndexOutOfBoundsException caught below, and the
        // tap is ignored. An empty url does nothing either.
        if (focusItems != null)
            try {
                AdItem item = (AdItem) focusItems.get(position);
                String url = item.url;

                /**
                 * 点击统计埋点
                 */

                if (!TextUtils.isEmpty(url)) {
                    BusinessUtil.switchToPage(null,
                            null, StatHelper
                                    .appendStatParams(url, "sy", "jdt", item.adStat));
                    AdStatData.report(item.adStat, "ad_click");

                    // The reported position is 1-based, so the first image is sent as 1.
                    StatHelper.stat(null, "index", "jdt",
                            null, null, String.valueOf(position + 1));
                }
            } catch (IndexOutOfBoundsException e) {
            }
    }

    @Override
    public void refresh() {

    }

}
