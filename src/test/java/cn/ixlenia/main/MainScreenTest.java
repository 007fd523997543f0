/*
 * Tests the main activity's home-tab panels, bottom-tab switching, header title and header icon
 * under Robolectric. Each test starts a local ContentServer and points the request base URL at it
 * through preferences. It then builds the activity and idles the main looper, so start-up work
 * finishes before the decor view is captured. Panels are driven by calling HomePanel's request
 * callbacks directly with bundles shaped like server answers. The header is driven by posting
 * events on the application's bus, and assertions then read views found under the decor.
 */
package cn.ixlenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.browser.MainPageHost;
import cn.ixlenia.biz.main.FocusImagePanel;
import cn.ixlenia.biz.main.HeadlinesPanel;
import cn.ixlenia.biz.main.HomePanel;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

/** The main screen: the home tab's panels, the bottom tabs and the header icon. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;
    private View root;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // the home tab's own requests at start go to the content-server stand-in
        server = new ContentServer().start();
        // The URL has to be stored before the activity is built, because the home tab sends its
        // requests while starting.
        NineGameClientApplication.getInstance().getPreferences().edit()
                .putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work posted during setup, so the panels exist before the tests look them
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        root = MainTestSupport.decor(activity);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, and @After stops it even when the test failed.
        server.stop();
    }

    /**
     * Builds the array shape that both the focus and headline data use. Each item gets an adId,
     * url, imageUrl and label taken from its index, plus a nested article title. For example,
     * items("f1", "f2") yields two items with adIds a0 and a1 and titles f1 and f2.
     */
    private static JSONArray items(String... titles) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < titles.length; i++) {
            array.put(new JSONObject().put("adId", "a" + i).put("url", "http://x/" + i).put("imageUrl", "http://img/" + i)
                    .put("label", "L" + i).put("article", new JSONObject().put("title", titles[i])));
        }
        return array;
    }

    @Test
    public void homePanelsShowTheirRequestResults() throws Exception {
        Bundle focus = new Bundle();
        focus.putString("focusMapImagesData", items("f1", "f2").toString());
        // The result goes straight to the panel's callback with no network involved, under the key
        // the test expects HomePanel to read for the focus-image URL.
        HomePanel.getInstance().onRequestFinished(ApiUrls.focusImage(), focus);
        Bundle headlines = new Bundle();
        headlines.putString("headlinesPicsData", items("pic").toString());
        headlines.putString("headlinesWordsData", items("w1", "w2", "w3").toString());
        HomePanel.getInstance().onRequestFinished(ApiUrls.headLines(), headlines);
        // Idling lets anything the panels posted to the main looper run before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        FocusImagePanel focusPanel = MainTestSupport.findViewOfType(root, FocusImagePanel.class);
        assertEquals(View.VISIBLE, focusPanel.getVisibility());
        HeadlinesPanel headlinesPanel = MainTestSupport.findViewOfType(root, HeadlinesPanel.class);
        ListView list = (ListView) headlinesPanel.findViewById(R.id.list);
        // the picture row, then the three text headlines
        assertEquals(4, list.getAdapter().getCount());
        // Successful loads leave the network notice hidden.
        assertEquals(View.GONE, root.findViewById(R.id.llNetWorkUnavailableNotice).getVisibility());
    }

    @Test
    public void failedFocusLoadShowsNetworkErrorAndTapRetries() {
        // An error for the focus-image request alone, with an empty bundle and both codes 0, is
        // enough to show the notice.
        HomePanel.getInstance().onRequestError(ApiUrls.focusImage(), new Bundle(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View notice = root.findViewById(R.id.llNetWorkUnavailableNotice);
        assertEquals(View.VISIBLE, notice.getVisibility());

        // The click is not followed by an idle, so the notice must leave the visible state inside
        // the click handling itself.
        notice.performClick();
        assertTrue(notice.getVisibility() != View.VISIBLE);
    }

    @Test
    public void bottomTabsSwitchAndTitleFollows() throws Exception {
        // The host is the first non-null MainPageHost field found on the activity by reflection.
        MainPageHost host = MainTestSupport.fieldOfType(activity, MainPageHost.class);
        TextView title = (TextView) root.findViewById(R.id.tvHeaderBarTitle);
        assertTrue(host.isHomeTabShown());

        root.findViewById(R.id.rbBottomRank).performClick();
        assertTrue(host.isRankTabShown());
        assertEquals(R.id.rbBottomRank, host.getSelectedTabId());
        // The title is compared with the string resource rather than with literal text.
        assertEquals(activity.getString(R.string.main_page_rank), title.getText().toString());

        root.findViewById(R.id.rbBottomMyGames).performClick();
        assertEquals(R.id.rbBottomMyGames, host.getSelectedTabId());
        // The My Games tab has no isShown check, so its content is recognised by the sub-tab group
        // being present in the tree.
        assertNotNull(root.findViewById(R.id.rgSubTabs));

        root.findViewById(R.id.rbBottomCategories).performClick();
        assertTrue(host.isCategoryTabShown());

        root.findViewById(R.id.rbBottomHome).performClick();
        assertTrue(host.isHomeTabShown());
        assertEquals(activity.getString(R.string.main_page_home), title.getText().toString());

        // a tap on the title brings the home tab back to its top
        View scroll = root.findViewById(R.id.main_scroll_view);
        // Scrolling to 200 first makes the reset visible: the title tap must bring scrollY back to
        // 0.
        scroll.scrollTo(0, 200);
        assertTrue(scroll.getScrollY() > 0);
        title.performClick();
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void noticeOfTheSecondTypeSelectsTheHomeTab() throws Exception {
        MainPageHost host = MainTestSupport.fieldOfType(activity, MainPageHost.class);
        root.findViewById(R.id.rbBottomRank).performClick();
        // The event is posted while the rank tab is selected, so the switch to home comes from the
        // event and not from the initial state.
        NineGameClientApplication.getInstance().getEventBus().post(EventType.NOTIFICATIONS_TO_SHOW_TYPE_2, null, 1);
        assertTrue(host.isHomeTabShown());
        assertEquals(R.id.rbBottomHome, host.getSelectedTabId());
    }

    @Test
    public void headerIconShowsDownloadsThenUpgradesThenStrategies() throws Exception {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        Button icon = (Button) root.findViewById(R.id.ivDownloadIcon);
        View strategy = root.findViewById(R.id.ivStrageIcon);

        // Downloads are set to zero first, so the upgrade count alone decides the icon.
        app.getEventBus().post(EventType.MY_GAMES_DOWNLOAD_APP_COUNT, 0, 1);
        app.getEventBus().post(EventType.UPDATE_UPGRADE_APP_COUNT, 150, 1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Per these assertions, 150 displays as 150+ and 5 as "  5  ", with two spaces on each
        // side.
        assertEquals("150+", icon.getText().toString());
        app.getEventBus().post(EventType.UPDATE_UPGRADE_APP_COUNT, 5, 1);
        assertEquals("  5  ", icon.getText().toString());

        // pending downloads win over upgrades
        app.getEventBus().post(EventType.MY_GAMES_DOWNLOAD_APP_COUNT, 2, 1);
        // With 2 pending downloads the icon stays visible but its text is empty, even though the
        // last upgrade count was 5.
        assertEquals("", icon.getText().toString());
        assertEquals(View.VISIBLE, icon.getVisibility());

        // with neither, a game whose strategies changed shows the mark until it is seen
        app.getEventBus().post(EventType.MY_GAMES_DOWNLOAD_APP_COUNT, 0, 1);
        app.getEventBus().post(EventType.UPDATE_UPGRADE_APP_COUNT, 0, 1);
        // Game info arrives as a JSON string keyed by game id, here 77 with a modifyTime of 1000.
        // With both counts at zero, this hides the icon and shows the strategy mark.
        app.getEventBus().post(EventType.UPDATE_GAME_INFO,
                new JSONObject().put("77", new JSONObject().put("modifyTime", 1000L)).toString(), 1);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.VISIBLE, strategy.getVisibility());

        // A PageRequest for game 77 marks its strategies as seen, which hides the mark.
        app.getEventBus().post(EventType.HIDE_STRATEGIES_MARKED_ICON, new PageRequest(77, "game"), 1);
        assertEquals(View.GONE, strategy.getVisibility());
    }
}
