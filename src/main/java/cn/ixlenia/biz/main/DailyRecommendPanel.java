/*
 * Shows one daily-recommended game as a downloadable list row under a header whose more action
 * switches to the /dailyRecommend.html tab page. onShow sends a MESSAGE_DAILY_RECOMEND message,
 * built with this panel, through the shared HomePanel. handleMessage stores the message's Bundle
 * in pendingBundle, and showData turns its JSON into a DownloadRecord wrapped in a RecommendItem,
 * keyed in downloadMap and shown through a new RecommendAdapter. Download events subscribed in
 * initViews arrive at onEvent, which hands each one, with that map and adapter, to
 * PanelEventHandler. onDestroy drops the bus subscription.
 */
package cn.ixlenia.biz.main;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.page.PageLifecycle;
import cn.ixlenia.biz.base.ui.CustomListView;
import cn.ixlenia.biz.download.adapter.RecommendAdapter;
import cn.ixlenia.biz.download.adapter.RecommendItem;
import cn.ixlenia.biz.main.common.BasePanel;
import cn.ixlenia.biz.main.common.PanelEventHandler;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.biz.util.UiUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.pojo.AdGameData;
import cn.ixlenia.model.pojo.AdStatData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.module.record.RecordListBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DailyRecommendPanel extends BasePanel implements View.OnClickListener,
        AdapterView.OnItemClickListener, PageLifecycle, DownloadEventListener {

    private CustomListView listView;
    private RecommendAdapter adapter;
    /**
     * Bundle from the latest handleMessage call; showData consumes it and sets it back to null, so
     * calling showData again without a new message does nothing.
     */
    private Bundle pendingBundle;
    private Resources resources;
    private View dailyRecommendView;
    /**
     * Holds at most one RecommendItem after a load, keyed by BusinessUtil.buildIconKey(gameId,
     * pkgName). showData replaces the map instead of clearing it, and onEvent always passes the
     * instance current at event time.
     */
    private Map downloadMap = new HashMap();

    public DailyRecommendPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflater.inflate(R.layout.home_page_game_recommend_game_panel, this);
        resources = getResources();

        dailyRecommendView = findViewById(R.id.headerLayout);
        // This panel is passed as the header's click listener; onClick reacts only to R.id.tvMore.
        UiUtil.setupHeader(dailyRecommendView, resources.getString(R.string.recommend_per_day), null,
                resources.getString(R.string.recommend_detail), this);

        listView = (CustomListView) findViewById(R.id.lvDownloadedForHomePage);
        listView.setOnItemClickListener(this);

        // Every event type below goes to onEvent, which passes it to PanelEventHandler
        // together with the current downloadMap and adapter.
        DownloadEventBus messageBus = NineGameClientApplication.getInstance().getDownloadEventBus();
        messageBus.register(EventType.DOWNLOAD_EVENT_PREPARE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_PAUSE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_RESUME, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_CANCEL, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_COMPLETE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_ERROR, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_PENDING, this);
        messageBus.register(EventType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        messageBus.register(EventType.PACKAGE_INSTALLED, this);
        messageBus.register(EventType.PACKAGE_UNINSTALLED, this);

        messageBus.register(EventType.PACKAGE_START_SILENT_INSTALL, this);
        messageBus.register(EventType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        messageBus.register(EventType.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
        messageBus.register(EventType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_RETRY, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_QUEUE, this);
        messageBus.register(EventType.DOWNLOAD_EVENT_STOP, this);

        // Placeholder adapter from UiUtil.createDefaultItems(1), so the list has an adapter before
        // any data is loaded. showData swaps in a new one once a game is parsed.
        adapter = new RecommendAdapter(UiUtil.createDefaultItems(1), inflater, context);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMore:
                JSONObject obj = new JSONObject();
                JsonUtil.put(obj, "type", 400);
                BusinessUtil.switchToTabPage("common", 0,
                        "/dailyRecommend.html", obj);
                EventStatReporter.getInstance().report(
                        "btn_getmore`sy_mryj``");
                // The last argument is "1" for the more action here and "2" for a row click in
                // onItemClick. Both use the index and mryj keys.
                StatHelper.stat(null, "index",
                        "mryj", null, null, "1");
                break;
        }
    }

    @Override
    public void onShow(int flag) {
        Message message = HomePanel.getInstance().obtainMessage(this,
                MessageType.MESSAGE_DAILY_RECOMEND);
        HomePanel.getInstance().sendMessage(message);

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onPause(int flag) {

    }

    @Override
    public void onDestroy() {
        // Counterpart of the registrations made in initViews.
        NineGameClientApplication.getInstance().getDownloadEventBus().unregister(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The Bundle is processed right away, and true is returned once showData has run.
        pendingBundle = msg.getData();
        showData();
        return true;
    }

    public void showData() {

        if (pendingBundle != null) {
            final String jsonStr = pendingBundle
                    .getString("dailyRecommendIconsData");
            Logger.debug("RecommendGamePanel:" + jsonStr);
            // A missing or empty string sets STATE_EMPTY and leaves the current adapter in place.
            if (!TextUtils.isEmpty(jsonStr)) {
                // STATE_SHOWN is set before parsing, so a string that parses to no games still
                // shows the panel and leaves the current adapter in place.
                setLoadState(STATE_SHOWN, true);
                final List dataLists = AdGameData.parseList(
                        JsonUtil.parseArray(jsonStr));
                List statList = AdGameData.toStatList("daily", dataLists,"sy");
                if (statList != null) {
                    // Stats are bound for every parsed game, even though only the first becomes a
                    // row.
                    bindAdStatViews(listView, statList);
                }
                // Only element 0 is shown. With three parsed games, all three go into statList,
                // but the list shows one item.
                if (dataLists != null && dataLists.size() > 0) {
                    AdGameData firstObj = (AdGameData) dataLists
                            .get(0);

                    Logger.debug("RecommendGamePanel->downloadObj:" + firstObj.downloadInfo);

                    DownloadRecord downloadRecord = new DownloadRecord();
                    downloadRecord.gameName = firstObj.gameName;
                    downloadRecord.gameId = firstObj.gameId;
                    downloadRecord.pkgName = firstObj.packageName;
                    downloadRecord.downloadUrl = firstObj.downloadUrl;
                    downloadRecord.fileLength = firstObj.fileSize;
                    downloadRecord.iconUrl = firstObj.iconUrl;
                    downloadRecord.versionCode = firstObj.versionCode;
                    downloadRecord.versionName = firstObj.versionName;
                    downloadRecord.checksum = firstObj.checksum;
                    downloadRecord.channelId = firstObj.channelId;
                    // A new record starts at zero downloaded bytes, with fixed initial result
                    // code, status and priority values and silent install off.
                    downloadRecord.downloadedBytes = 0;
                    downloadRecord.resultCode = -1;
                    downloadRecord.status = -1;
                    downloadRecord.priority = 100;
                    downloadRecord.silentInstall = false;
                    RecommendItem item = new RecommendItem(
                            downloadRecord);

                    if (statList != null) {
                        // The item carries the first stat entry, the one onItemClick later reports
                        // as ad_click and passes to the game_detail page.
                        item.setAdStat((AdStatData)statList.get(0));
                    }
                    item.downloadInfo = firstObj.downloadInfo;

                    String title = firstObj.adInfo.title;
                    // Prefers the ad's own title. For example, a null or "" adInfo.title falls
                    // back to firstObj.adTitle.
                    item.title = title != null && !"".equals(title) ? title
                            : firstObj.adTitle;

                    // A fresh map drops the entry from any previous load, so the panel tracks only
                    // the current game.
                    downloadMap = new HashMap();
                    downloadMap.put(BusinessUtil.buildIconKey(downloadRecord.gameId, downloadRecord.pkgName), item);

                    // Rows come from downloadMap via RecordListBuilder, not from dataLists
                    // directly, so the list and onEvent share the same items.
                    final List datas = RecordListBuilder
                            .buildList(downloadMap);
                    // Replaces the placeholder adapter. The field must be reassigned because
                    // onEvent and refresh use it.
                    adapter = new RecommendAdapter(datas, inflater,
                            context);
                    adapter.setDisplayMode(RecommendAdapter.DISPLAY_MODE_RECOMMEND);

                    // Same index / mryj keys as the stats sent on clicks.
                    adapter.setStatInfo("index", "mryj", 2);
                    listView.setAdapter(adapter);
                }

            } else {
                setLoadState(STATE_EMPTY, true);
            }
            // Cleared only after a Bundle was handled, so the same Bundle is never processed
            // twice.
            pendingBundle = null;
        }
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        Logger.debug("DownloadManagerPage>>>onReceiveMessage>>>"+msg.type);
        // Reads the fields at call time, so events after a reload act on the map and adapter from
        // the latest showData.
        PanelEventHandler.handleDownloadEvent(msg, downloadMap, adapter,
                listView, context);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        final RecommendAdapter listItemAdapter = adapter;
        RecommendItem item = listItemAdapter != null ? (RecommendItem) listItemAdapter
                .getItem(position) : null;
        DownloadRecord record = item.record;
        // Only a row backed by a DownloadRecord opens game_detail and is counted as a click.
        if (record != null) {
            UiUtil.openPage("game_detail",
                    record.gameId, record.gameName, "sy", "mryj",
                    item.getAdStat());
            AdStatData.report(item.getAdStat(), "ad_click");

            // The game id goes in as text, alongside the ad_click report sent just above.
            StatHelper.stat(null, "index",
                    "mryj", String.valueOf(record.gameId), null, "2");
        }

    }

    @Override
    public void refresh() {
        if (adapter != null) {
            // Redraws rows from whichever adapter showData installed last.
            adapter.notifyDataSetChanged();
        }
    }
}
