/*
 * Hosts a bottom navigation bar of five tabs and keeps exactly one child panel's view in a content
 * container. Clicks and events from the event center both end in switchTab, which hides the
 * outgoing panel, swaps the view, passes data to the incoming panel, saves its class name and sets
 * the header title. Lifecycle, back and data calls are forwarded only to the visible panel. A
 * corner indicator is rebuilt by refreshIcon from a pending download count, an upgrade count, and
 * a comparison of game info modify times against records of games already marked as seen.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.browser.BrowserConfig;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.browser.DefaultWebViewClient;
import cn.ixlenia.biz.base.panel.BasePage;
import cn.ixlenia.biz.base.panel.BasePanel;
import cn.ixlenia.biz.mygames.MyGamesPage;
import cn.ixlenia.biz.main.HomePanel;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底部导航框架.
 */
public class MainPageHost extends BasePanel implements View.OnClickListener, DownloadEventListener {

    /**
     * Radio button id that selectTab checks in the bottom bar at its end. Stays -1 only until the
     * constructor sets it to home.
     */
    private int selectedTabId = -1;

    /**
     * Holds at most one child, because switchTab removes index 0 before adding the new tab's view.
     */
    private ViewGroup contentContainer;

    /**
     * Compared by reference against the tab fields below to tell which tab is visible. Null only
     * until the constructor's first switchTab.
     */
    private BasePanel currentTab;
    /**
     * Home is built in the constructor; the other four tabs are created on their first selection,
     * so they may still be null.
     */
    private MyGamesPage myGamesTab;
    private RankPage rankTab;
    private BasePanel homeTab;
    private BasePanel categoryTab;
    private BasePanel netGameTab;
    private TextView headerTitle;
    private RadioGroup bottomNav;
    private Button downloadIcon;
    private ImageView strategyIcon;

    /**
     * Played on downloadIcon whenever a count or the game info changes.
     */
    private Animation pulseAnimation;

    private static int ICON_NONE = 0;
    private static int ICON_DOWNLOAD = 1;
    private static int ICON_UPGRADE = 2;
    private static int ICON_STRATEGY = 3;

    /**
     * Written only by refreshIcon, recording which of its four branches ran last.
     */
    private int iconState = ICON_NONE;

    /**
     * Both counts feed refreshIcon, where a positive downloadCount takes priority over
     * upgradeCount.
     */
    private int upgradeCount = 0;
    private int downloadCount = 0;

    /**
     * Root for the html pages; the home, category and netgame URLs append a page name to it.
     */
    private String baseUrl;

    /**
     * Maps the names accepted by selectTab to radio ids, stored as autoboxed Integers.
     */
    private static HashMap tabIdMap = new HashMap();

    /**
     * Both objects are keyed by game id as a string. Values in clickedInfos are JSON strings of
     * the game info saved when the game was marked seen, and hasUpdatedGames compares their
     * modifyTime.
     */
    private JSONObject gameInfos;
    private JSONObject clickedInfos;

    static {
        tabIdMap.put("main", R.id.rbBottomHome);
        tabIdMap.put("category", R.id.rbBottomCategories);
        tabIdMap.put("rank", R.id.rbBottomRank);
        tabIdMap.put("netgame", R.id.rbBottomNetGame);
        tabIdMap.put("mygame", R.id.rbBottomMyGames);
    }

    public MainPageHost(final Context parent, boolean showMyGamesTab) {
        super(parent, R.layout.main_page);

        baseUrl = PageJumper.getHtmlRootUrl(parent);

        contentContainer = (ViewGroup) findView(R.id.flContentContainer);

        initBottomNav();

        headerTitle = (TextView) findView(R.id.tvHeaderBarTitle);
        headerTitle.setOnClickListener(this);

        findView(R.id.btnSearch).setOnClickListener(this);

        findView(R.id.slidingMenuBtn).setOnClickListener(this);

        // strategyIcon, gameInfos and clickedInfos must be set before initAnimation, since it runs
        // refreshIcon, which reads all three.
        strategyIcon = (ImageView) findView(R.id.ivStrageIcon);

        gameInfos = environment.getGameInfoStore().getGameInfos();
        clickedInfos = environment.getClickedInfos();

        homeTab = new HomePanel(parent);
        // Starts on home with Boolean true as data. switchTab does not touch selectedTabId, so it
        // is set on the next line.
        switchTab(homeTab, Boolean.valueOf(true), R.string.main_page_home);
        selectedTabId = R.id.rbBottomHome;

        initAnimation();

        // All twelve registrations deliver to onEvent below.
        eventCenter.register(EventType.NOTIFICATIONS_TO_SHOW_TYPE_1, this);
        eventCenter.register(EventType.NOTIFICATIONS_TO_SHOW_TYPE_2, this);
        eventCenter.register(EventType.JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, this);
        eventCenter.register(EventType.JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE, this);
        eventCenter.register(EventType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        eventCenter.register(EventType.DOWNLOAD_EVENT_COMPLETE, this);
        eventCenter.register(EventType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        eventCenter.register(EventType.UPDATE_GAME_INFO, this);
        eventCenter.register(EventType.UPDATE_UPGRADE_APP_COUNT, this);
        eventCenter.register(EventType.HIDE_STRATEGIES_MARKED_ICON, this);
        eventCenter.register(EventType.PACKAGE_UNINSTALLED, this);
        eventCenter.register(EventType.MY_GAMES_DOWNLOAD_APP_COUNT, this);

        if (showMyGamesTab) {
        	// Sub tab 0 of my games.
        	showMyGamesTab(0);
        }
        // This count is read after refreshIcon already ran during setup, so the icon is refreshed
        // again with it.
        environment.getGameInfoStore().reload();
        GameDao dao = DaoFactory.getDao(GameDao.class);
        downloadCount = dao.getPendingDownloadRecordCount();
        Logger.log("mDownloadingCount>>>getPendingDownloadRecordCount>>>" + downloadCount);
        refreshIcon();
    }

    private void initAnimation() {
        initDownloadIcon();
        // Scales from 1.0 to 1.3 on both axes around the view's centre (0.5 relative to itself)
        // over 200 ms with overshoot. fillAfter is left unset, so the button returns to normal
        // size afterwards.
        pulseAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setInterpolator(new OvershootInterpolator());
        pulseAnimation.setDuration(200);
    }

    private void initDownloadIcon() {
        downloadIcon = (Button) findView(R.id.ivDownloadIcon);
        // downloadIcon must be assigned here, before refreshIcon changes its background and
        // visibility.
        refreshIcon();
    }

    private void initBottomNav() {
        bottomNav = (RadioGroup) findView(R.id.rgBottomNav);
        // Each radio button reports to onClick, and selectTab then calls bottomNav.check itself.
        bottomNav.findViewById(R.id.rbBottomHome).setOnClickListener(this);
        bottomNav.findViewById(R.id.rbBottomCategories).setOnClickListener(this);
        bottomNav.findViewById(R.id.rbBottomMyGames).setOnClickListener(this);
        bottomNav.findViewById(R.id.rbBottomRank).setOnClickListener(this);
        bottomNav.findViewById(R.id.rbBottomNetGame).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tvHeaderBarTitle:
        	// The chain yields currentTab whenever it is one of the five tab fields, so a title
        	// tap scrolls the visible tab to its top.
        	BasePanel tab = null;
            if (currentTab == homeTab) {
                tab = homeTab;
            } else if (currentTab == categoryTab) {
                tab = categoryTab;
            } else if (currentTab == rankTab) {
                tab = rankTab;
            } else if (currentTab == myGamesTab) {
                tab = myGamesTab;
            } else if (currentTab == netGameTab) {
                tab = netGameTab;
            }
            if (tab != null) {
            	tab.scrollToTop();
            }
            break;

        case R.id.btnSearch:
            PageJumper.openSearchPage();
            // Counts a statistics event for the search button.
            EventStatReporter.getInstance().count("btn_newsearch`yjbtl``");
            break;

        case R.id.slidingMenuBtn:
            Logger.log("ddd");
            // Posts the result of isNewGameTabActive and the value 3 with the menu toggle event.
            eventCenter.post(EventType.TOGGLE_SLIDING_MENU, isNewGameTabActive(), 3);
            break;

        case R.id.rbBottomHome:
            // -1 means no sub tab is requested.
            selectTab("main", -1);
            break;
        case R.id.rbBottomCategories:
            selectTab("category", -1);
            break;
        case R.id.rbBottomRank:
            selectTab("rank", -1);
            break;
        case R.id.rbBottomNetGame:
            selectTab("netgame", -1);
            break;
        case R.id.rbBottomMyGames:
            selectTab("mygame", -1);
            break;
        default:
            break;
        }
    }

    /**
     * True only when my games or rank is visible and showing sub tab 1. The reference check runs
     * first, so getSubTab is only reached on the visible tab.
     */
    public Boolean isNewGameTabActive() {
        Boolean findOutResult = false;
        if (currentTab == myGamesTab && myGamesTab.getSubTab() == 1) {
            findOutResult = true;
        } else if (currentTab == rankTab && rankTab.getSubTab() == 1) {
            findOutResult = true;
        }

        return findOutResult;
    }

    private void showMyGamesTab(int subTab) {
        // Switches only when my games is not already visible. It checks the radio and
        // selectedTabId itself, because it is also reached from onEvent and the constructor, not
        // just from selectTab.
        if (currentTab != myGamesTab) {
            bottomNav.check(R.id.rbBottomMyGames);
            selectedTabId = R.id.rbBottomMyGames;

            if (myGamesTab == null) {
                myGamesTab = new MyGamesPage(panelContext);
            }
            switchTab(myGamesTab, null, R.string.main_page_mygames);
        }

        // The sub tab is applied even when the tab was already visible; -1 maps to sub tab 0.
        if (-1 == subTab) {
            myGamesTab.selectSubTab(0);
        } else {
            myGamesTab.selectSubTab(subTab);
        }
    }

    private void switchTab(BasePanel tab, Object data, int titleRes) {
        if (currentTab != null) {
            currentTab.onHide();
        }

        if (contentContainer.getChildCount() > 0) {
            contentContainer.removeViewAt(0);
        }
        contentContainer.addView(tab.getView());

        if (currentTab == myGamesTab) {
            environment.resetCurrentTab();
        }

        currentTab = tab;
        tab.onData(data);

        // Category and netgame are both BasePage, so they save the same class name.
        String currentTabName = currentTab.getClass().getName();
        environment.saveCurrentTab(currentTabName);

        headerTitle.setText(panelContext.getResources().getString(titleRes));
    }

    /**
     * A name missing from tabIdMap returns null, and unboxing it throws NullPointerException.
     */
    public int tabIdOf(String tabName) {
        return (Integer) tabIdMap.get(tabName);
    }

    public int getSelectedTabId() {
        return selectedTabId;
    }

    /**
     * 切换至指定的tab
     * 
     * @param tabName
     *            要选择的tab的名字，见tabIdMap的key
     * @param subTabIndex
     *            某些tab可能会有子tab，指定要显示哪个子tab。-1表示不指定
     */
    public void selectTab(String tabName, int subTabIndex) {
        if ("main".equals(tabName)) {
            // If another tab is visible, home is shown with null data. If home is already visible,
            // or nothing is shown yet, the index URL is passed so the page reloads. The home
            // statistic is counted in both cases.
            if (currentTab != null && currentTab != homeTab) {
                selectedTabId = R.id.rbBottomHome;
                switchTab(homeTab, null, R.string.main_page_home);
            } else {
                switchTab(homeTab, (baseUrl + "/index.html"), R.string.main_page_home);
            }
            EventStatReporter.getInstance().count("tab_index```");

        } else if ("category".equals(tabName)) {
            if (currentTab == categoryTab) {
                // Reselect passes the page URL through onData. A first selection wraps a new
                // BrowserTab in a BasePage and loads the URL once at creation. The statistic
                // counts only when switching in.
                switchTab(categoryTab, (baseUrl + "/category.html"), R.string.main_page_cat);
            } else {
                selectedTabId = R.id.rbBottomCategories;

                if (categoryTab == null) {
                    BrowserTab tab = new BrowserTab(panelContext, new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
                    categoryTab = new BasePage(panelContext, tab);

                    tab.loadUrl(baseUrl + "/category.html");
                }
                switchTab(categoryTab, null, R.string.main_page_cat);
                EventStatReporter.getInstance().count("tab_category```");
            }
        } else if ("rank".equals(tabName)) {
            // Reselecting rank calls refresh instead of switchTab. subTabIndex is applied in both
            // cases when it is not -1.
            if (currentTab != rankTab) {
                selectedTabId = R.id.rbBottomRank;

                if (rankTab == null) {
                    rankTab = new RankPage(panelContext);
                }
                switchTab(rankTab, null, R.string.main_page_rank);
                EventStatReporter.getInstance().count("tab_ranking```");
            } else {
                rankTab.refresh();
            }

            if (-1 != subTabIndex) {
                rankTab.selectSubTab(subTabIndex);
            }
        } else if ("netgame".equals(tabName)) {
            // Same scheme as category, using the netgame page.
            if (currentTab == netGameTab) {
                switchTab(netGameTab, (baseUrl + "/netgame.html"), R.string.main_page_netgame);
            } else {
                selectedTabId = R.id.rbBottomNetGame;

                if (netGameTab == null) {
                    BrowserTab tab = new BrowserTab(panelContext, new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
                    netGameTab = new BasePage(panelContext, tab);

                    tab.loadUrl(baseUrl + "/netgame.html");
                }
                switchTab(netGameTab, null, R.string.main_page_netgame);
                EventStatReporter.getInstance().count("tab_onlinegame```");
            }
        } else if ("mygame".equals(tabName)) {
            // showMyGamesTab sets selectedTabId itself and maps -1 to sub tab 0.
            showMyGamesTab(subTabIndex);
            EventStatReporter.getInstance().count("tab_mygame```");
        }

        // Runs for every name; an unknown name changes nothing else but still re-checks the
        // current radio.
        bottomNav.check(selectedTabId);
    }

    public boolean isHomeTabShown() {
        return currentTab == homeTab;
    }

    public boolean isCategoryTabShown() {
        return currentTab == categoryTab;
    }

    public boolean isMyGamesTabShown() {
        // Requires the download sub tab as well as the visible tab; isRankTabShown below likewise
        // requires rankTab.isSubTabShown.
        return currentTab == myGamesTab && myGamesTab.isDownloadTabShown();
    }

    public boolean isRankTabShown() {
        return currentTab == rankTab && rankTab.isSubTabShown();
    }

    public boolean isNetGameTabShown() {
        return currentTab == netGameTab;
    }

    @Override
    public void onResume() {
        // Lifecycle calls reach only the visible tab; hidden tabs receive nothing until shown
        // again.
        super.onResume();
        if (currentTab != null) {
            currentTab.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentTab != null) {
            currentTab.onPause();
        }
    }

    @Override
    public void onData(Object data) {
        if (currentTab != null) {
            currentTab.onData(data);
        }
    }

    @Override
    public void onHide() {
        if (currentTab != null) {
            currentTab.onHide();
        }
    }

    @Override
    public void onDestroy() {
        if (currentTab != null) {
            currentTab.onDestroy();
        }
    }

    @Override
    public void onDataUpdate(Object data) {
        if (currentTab != null) {
            currentTab.onDataUpdate(data);
        }
    }

    @Override
    public void onEvent(final DownloadEventMessage message) {
        // Each data cast assumes the payload type that the event's sender posts.
        switch (message.type) {
        case NOTIFICATIONS_TO_SHOW_TYPE_1:
            // Opens sub tab 2 of my games.
            showMyGamesTab(2);
            break;
        case NOTIFICATIONS_TO_SHOW_TYPE_2:
            //切换至首页
            selectedTabId = R.id.rbBottomHome;
            switchTab(homeTab, null, R.string.main_page_home);
            bottomNav.check(R.id.rbBottomHome);

            break;

        case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
            final DownloadRecord record = (DownloadRecord) message.data;
            // Only records whose status is 0 raise the count.
            if (record.status == 0) {
                Logger.log("mDownloadingCount>>>DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK>>" + downloadCount);
                downloadCount++;
                refreshIcon();
                downloadIcon.startAnimation(pulseAnimation);
            }
            break;
        case MY_GAMES_DOWNLOAD_APP_COUNT:
            // Replaces the count with an absolute value; the data must be an Integer.
            downloadCount = (Integer) message.data;
            refreshIcon();
            downloadIcon.startAnimation(pulseAnimation);
            break;
        case DOWNLOAD_EVENT_PROGRESS_UPDATE:
            // Progress is only logged and leaves the indicator unchanged.
            Logger.log(">>>> download progress update");
            break;
        case JUMP_TO_MY_GAMES_ALL_GAMES_PAGE:
            showMyGamesTab(0);
            break;
        case JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE:
            showMyGamesTab(1);
            break;
        case UPDATE_UPGRADE_APP_COUNT:
            // The upgrade count is replaced, not added to.
            upgradeCount = (Integer) message.data;
            refreshIcon();
            downloadIcon.startAnimation(pulseAnimation);
            break;
        case UPDATE_GAME_INFO:
            String gameInfoJson = (String) message.data;
            try {
                // Invalid JSON falls back to the store's copy, so gameInfos stays set.
                gameInfos = new JSONObject(gameInfoJson);
            } catch (JSONException e) {
                gameInfos = environment.getGameInfoStore().getGameInfos();
            }
            refreshIcon();
            downloadIcon.startAnimation(pulseAnimation);
            break;
        case HIDE_STRATEGIES_MARKED_ICON:
            // first is the Integer game id and second the alias.
            PageRequest jsData = (PageRequest) message.data;
            Integer gameId = (Integer) jsData.first;
            String gameAlias = (String) jsData.second;

            try {
                // Copying the current info into clickedInfos makes both modifyTime values equal,
                // so hasUpdatedGames stops flagging that game. For example, a game at 500 saved as
                // clicked with 500 gives 500 > 500, which is false. Ids absent from gameInfos are
                // left alone.
                if (gameInfos.has(gameId + "")) {
                    JSONObject gameInfo = gameInfos.getJSONObject(gameId + "");
                    clickedInfos.put(gameId + "", gameInfo.toString());
                    environment.saveClickedInfos(clickedInfos);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            refreshIcon();
            break;
        case PACKAGE_UNINSTALLED:
            try {
                // The game is marked seen and also dropped from gameInfos, so it no longer counts.
                // Any exception, including a bad cast, is only printed.
                InstalledGameInfo uninstalledGame = (InstalledGameInfo) message.data;
                String uninstalledGameId = uninstalledGame.gameId + "";
                if (gameInfos.has(uninstalledGameId)) {
                    JSONObject gameInfo = gameInfos.getJSONObject(uninstalledGameId);
                    clickedInfos.put(uninstalledGameId, gameInfo.toString());
                    gameInfos.remove(uninstalledGame.gameId + "");
                    environment.saveClickedInfos(clickedInfos);// 同步本地仓库
                }

                refreshIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Priority is downloads, then upgrades, then strategy marker, then nothing. The strategy image
     * and the download button are never visible together.
     */
    private void refreshIcon() {
        String logMessage = "";
        if (hasDownloadRecords()) {
            logMessage = "hasDownLoadRecord";
            iconState = ICON_DOWNLOAD;
            downloadIcon.setBackgroundResource(R.drawable.icon_download);
            downloadIcon.setText("");
            strategyIcon.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (hasUpgradeCount()) {
            logMessage = "hasUpgradeGame";
            iconState = ICON_UPGRADE;
            downloadIcon.setBackgroundResource(R.drawable.tips);
            // For example, 150 shows "150+", while 7 shows "  7  ", padded with two spaces on each
            // side.
            if (upgradeCount > 99) {
                downloadIcon.setText(upgradeCount + "+");
            } else {
                downloadIcon.setText("  " + upgradeCount + "  ");
            }
            strategyIcon.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (hasUpdatedGames()) {
            logMessage = "hasStrategiesShow";
            iconState = ICON_STRATEGY;
            strategyIcon.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
        } else {
            logMessage = "else";
            iconState = ICON_NONE;
            strategyIcon.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.GONE);
        }
        Logger.log("iconShow>>>>" + logMessage);
    }

    private boolean hasDownloadRecords() {
        return downloadCount > 0;
    }

    private boolean hasUpgradeCount() {
        return upgradeCount > 0;
    }

    /**
     * 是否有游戏更新或开放了
     */
    private boolean hasUpdatedGames() {
        // Stops at the first updated game. A game already in clickedInfos counts when its
        // modifyTime exceeds the saved one, and the saved entry must contain modifyTime; for
        // example, 2000 against 1500 counts. A game never clicked counts when its modifyTime is
        // positive. A JSONException ends the loop, and false is returned because a true result
        // always breaks first.
        boolean hasUpdatedGames = false;
        try {
            if (gameInfos != null && gameInfos.length() >= 1) {
                final Iterator<String> keys = gameInfos.keys();
                String key = null;
                while (keys.hasNext()) {
                    key = keys.next();
                    JSONObject gameObj = gameInfos.getJSONObject(key);

                    if (clickedInfos.has(key)) {
                        String clickedInfo = clickedInfos.getString(key);
                        JSONObject clickedObj = new JSONObject(clickedInfo);
                        Logger.log(gameObj.optLong("modifyTime") + ",clickedObj.getLong(\"modifyTime\")=" + clickedObj.optLong("modifyTime"));
                        if (clickedObj.has("modifyTime") && gameObj.optLong("modifyTime") > clickedObj.getLong("modifyTime")) {
                            hasUpdatedGames = true;
                            break;
                        }
                    } else {
                        if (!clickedInfos.has(key)) {
                            if (gameObj.has("modifyTime") && gameObj.getLong("modifyTime") > 0) {
                                hasUpdatedGames = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasUpdatedGames;
    }

    @Override
    public boolean handleBack() {
        if (currentTab != null) {
            // Returns false when no tab is shown, leaving back handling to the caller.
            return currentTab.handleBack();
        } else {
            return false;
        }
    }

    @Override
    public void onStart() {
        // onStart and onStop, like the other forwarders, reach only the visible tab.
        if (currentTab != null) {
            currentTab.onStart();
        }
    }

    @Override
    public void onStop() {
        if (currentTab != null) {
            currentTab.onStop();
        }
    }
}
