/*
 * Lists headline ads, both text items and picture items, under a header titled from
 * R.string.head_lines, and opens an item's link when it is tapped. onShow sends a
 * MESSAGE_HEAD_LINES message through HomePanel, and onHide removes this panel's handler for it.
 * handleMessage stores the Bundle, and showData parses its two JSON strings. HeadlinesAdapter is
 * created with the panel itself, whose data fields are package-visible. pickColor hands out
 * background drawables per ad id from a fixed rotation of three.
 */
package cn.ixlenia.biz.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.PageLifecycle;
import cn.ixlenia.biz.main.common.BasePanel;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.pojo.AdItem;
import cn.ixlenia.model.pojo.AdStatData;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;
import java.util.List;

public class HeadlinesPanel extends BasePanel implements
        AdapterView.OnItemClickListener, PageLifecycle {

    /**
     * Rotation used by pickColor; its index wraps back to 0 after the last entry.
     */
    private static final int[] backgrounds = {R.drawable.radius_blue,
            R.drawable.radius_orange, R.drawable.radius_yellow};

    private HeadlinesAdapter adapter;
    /**
     * Maps an ad id to its drawable id. Nothing clears it here, so an id keeps its drawable for
     * the life of the panel.
     */
    private HashMap colorByKey = new HashMap();
    /**
     * Next slot in backgrounds to hand out, kept between 0 and 2 by the wrap in pickColor.
     */
    private int colorIndex;

    ListView listView;
    private TextView titleView;
    private Bundle pendingBundle;

    /**
     * First picture item from the latest load. It stays unchanged when a load has no pictures.
     */
    AdItem firstItem;

    /**
     * Text headline items. pickColor returns -1 while this is null or empty.
     */
    List headlineItems;

    /**
     * picWidth, picHeight and cornerRadius are pixel sizes read once from dimension resources in
     * the constructor.
     */
    int picWidth;

    int picHeight;

    int cornerRadius;

    public HeadlinesPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        colorIndex = 0;
        inflater.inflate(R.layout.home_page_top_news_list_layout, this);

        View header = findViewById(R.id.headerLayout);
        titleView = (TextView) header.findViewById(R.id.tvTitle);
        titleView.setText(R.string.head_lines);

        listView = (ListView) findViewById(R.id.list);
        // The adapter gets the panel itself, so it can reach the package-visible fields and
        // pickColor.
        adapter = new HeadlinesAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        picWidth = context.getResources().getDimensionPixelSize(
                R.dimen.ad_pic_width);

        picHeight = context.getResources().getDimensionPixelSize(
                R.dimen.ad_pic_height);
        cornerRadius = context.getResources().getDimensionPixelSize(
                R.dimen.mygame_draw_round_rect_2);

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onShow(int flag) {
        Message message = HomePanel.getInstance().obtainMessage(this,
                MessageType.MESSAGE_HEAD_LINES);
        HomePanel.getInstance().sendMessage(message);
    }

    @Override
    public void onHide() {
        HomePanel.getInstance().removeHandler(MessageType.MESSAGE_HEAD_LINES,
                this);
    }

    @Override
    public void onPause(int flag) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        pendingBundle = msg.getData();
        showData();
        return true;
    }

    public void showData() {

        if (pendingBundle != null) {
            Bundle bundle = pendingBundle;
            String listJsonStr = bundle.getString("headlinesWordsData");
            Logger.debug("listJsonStr:" + listJsonStr);
            headlineItems = AdItem.parseList(JsonUtil
                    .parseArray(listJsonStr));

            String picJsonStr = bundle.getString("headlinesPicsData");
            Logger.debug("picJsonStr:" + picJsonStr);
            List picList = AdItem.parseList(JsonUtil
                    .parseArray(picJsonStr));


            // With pictures present, text items are appended after them. For 1 picture and 4
            // texts, picList holds 5 items and stats are bound to all five. Without pictures, the
            // text items never join the list used for stat binding.
            if (picList != null && picList.size() > 0) {
                firstItem = (AdItem) picList.get(0);
                if(headlineItems != null){
                    picList.addAll(headlineItems);
                }
            }

            // STATE_EMPTY only when both strings are empty; either one alone is enough to show
            // the panel.
            if (TextUtils.isEmpty(listJsonStr)
                    && TextUtils.isEmpty(picJsonStr)) {
                setLoadState(STATE_EMPTY, true);
            } else {
                setLoadState(STATE_SHOWN, true);
                 bindAdStatViews(listView, AdItem.toStatList("headLines", picList, "sy"));
                adapter.notifyDataSetChanged();
            }

            // Cleared so that a repeated showData does nothing until the next message arrives.
            pendingBundle = null;
        }

    }

    // Background drawable for an ad key, assigned round-robin and remembered per key
    int pickColor(int position, String adId) {

        // -1 is returned when there is no ad id or no text headlines are loaded.
        int color = -1;
        if (!TextUtils.isEmpty(adId) && headlineItems != null
                && headlineItems.size() != 0) {
            Integer colorId = (Integer) colorByKey.get(adId);
            // An id seen for the first time takes the next drawable. Ids A, B, C and D get blue,
            // orange, yellow and blue, and asking for A again still gives blue.
            if (colorId == null) {
                colorId = backgrounds[colorIndex];
                colorByKey.put(adId, colorId);
                colorIndex++;
                if (colorIndex >= backgrounds.length) {
                    colorIndex = 0;
                }
            }

            color = colorId.intValue();

        }
        return color;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AdItem item = (AdItem) adapter.getItem(position);
        // Items without a url are ignored, with no navigation and no stats.
        if (item != null && item.url != null) {
            BusinessUtil.switchToPage(null, null, StatHelper
                    .appendStatParams(item.url, "sy", "tt", item.adStat));

            AdStatData.report(item.adStat, "ad_click");
            // A gameId of 0 is sent as null. The position is 1-based, so the top row is sent as 1.
            StatHelper
                    .stat(null, "index", "tt",
                            item.gameId == 0 ? null : item.gameId
                                    + "", null, String.valueOf(position + 1));

        }
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            // Redraws rows from the current headlineItems and firstItem through the adapter.
            adapter.notifyDataSetChanged();
        }
    }

}
