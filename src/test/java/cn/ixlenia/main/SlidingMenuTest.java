/*
 * Tests the sliding menu hosted by the main activity. It covers opening and closing the menu, the
 * page switch each entry sends, the version-check label, and the follow, favorite, about and
 * feedback pages the entries open. setUp resets the database through DownloadTestSupport, builds
 * MainActivity and finds the menu in the decor. The tap helper opens an entry's page and returns
 * PageManager's top page. openRow taps a list row and closes whatever it opened, so the list page
 * is back on top for the next check.
 */
package cn.ixlenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.browser.ForumPage;
import cn.ixlenia.biz.browser.GameDetailPage;
import cn.ixlenia.biz.main.HomePanel;
import cn.ixlenia.biz.main.NewGameExpectPanel;
import cn.ixlenia.biz.slidingmenu.SlidingMenu;
import cn.ixlenia.download.DownloadTestSupport;
import cn.ixlenia.biz.slidingmenu.SlidingMenuController;
import cn.ixlenia.model.database.Bookmark;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.FavoriteDao;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

/**
 * The sliding menu over the main screen: toggling, its entries, the version check's mark, and the
 * pages its entries open.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    private MainActivity activity;
    private View root;
    private SlidingMenu menu;

    @Before
    public void setUp() throws Exception {
        // The database is reset before the activity is built, so rows from other tests cannot show
        // up in the menu pages.
        DownloadTestSupport.resetDatabase();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        root = MainTestSupport.decor(activity);
        menu = MainTestSupport.findViewOfType(root, SlidingMenu.class);
    }

    @Test
    public void headerButtonOpensAndClosesTheMenu() {
        assertFalse(menu.isMenuShowing());
        root.findViewById(R.id.slidingMenuBtn).performClick();
        // Idling after each click lets the menu's posted work finish before isMenuShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isMenuShowing());
        root.findViewById(R.id.slidingMenuBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void entrySendsItsPageSwitchAndClosesTheMenu() {
        MainTestSupport.Recorder switches = new MainTestSupport.Recorder(EventType.SWITCH_PAGE);
        // The menu is opened directly rather than through the header button.
        menu.showMenu(false);
        menu.findViewById(R.id.favorite_lv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, switches.data.size());
        // The recorded payload is a PageRequest whose first field holds the page id.
        assertEquals(PageIds.PAGE_ID_FAVORITE, ((PageRequest) switches.data.get(0)).first);
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void versionCheckMarksUpdateEntryOnlyForANewVersion() throws Exception {
        // The controller is taken from the activity by reflection and fed upgrade-check answers
        // directly, so no request goes out.
        SlidingMenuController controller = MainTestSupport.fieldOfType(activity, SlidingMenuController.class);
        TextView check = (TextView) menu.findViewById(R.id.bottom_check);
        MainTestSupport.Recorder prompts = new MainTestSupport.Recorder(EventType.SHOW_UPGRADE_MESSAGE_BOX);

        Bundle newer = new Bundle();
        newer.putString("newVersionInfos", "{\"versionCode\":9999,\"appUrl\":\"http://x/app.apk\"}");
        // This answer carries a versionCode of 9999 and an app URL. After refreshUpdateState, the
        // label must show the text the test expects for a newer version, and one upgrade prompt
        // event must have been posted.
        controller.onRequestFinished(ApiUrls.buildUpgradeCheckRequest("35", "1"), newer);
        controller.refreshUpdateState();
        assertEquals("有可更新版本", check.getText().toString());
        assertEquals(1, prompts.data.size());

        Bundle same = new Bundle();
        // An empty version object switches the label to the other text and must store false under
        // pref_has_new_version. Because the read defaults to true, the assert fails if the key was
        // never written.
        same.putString("newVersionInfos", "{}");
        controller.onRequestFinished(ApiUrls.buildUpgradeCheckRequest("35", "1"), same);
        controller.refreshUpdateState();
        assertEquals("已经是最新版本", check.getText().toString());
        assertFalse(NineGameClientApplication.getInstance().getPreferences().getBoolean("pref_has_new_version", true));
    }

    /** The page that a menu entry opens when tapped. */
    private BasePanel tap(int entry) {
        // The page is read only after idling, once the switch sent by the entry has been handled.
        menu.showMenu(false);
        menu.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return PageManager.getCurrent().getTopPage();
    }

    private static String firstRow(BasePanel page) {
        return ((TextView) page.findView(R.id.tvItemText)).getText().toString();
    }

    /** A tap on the row's text opens its page, which back closes again. */
    private static BasePanel openRow(BasePanel page) {
        page.findView(R.id.tvItemText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BasePanel opened = PageManager.getCurrent().getTopPage();
        // Closing the opened page puts the list page back on top, so later lookups and taps act on
        // it again.
        PageManager.getCurrent().closeTop();
        return opened;
    }

    private static void press(View box) {
        // The pressed state is set before the click, as a touch would set it, so the box's handler
        // sees a press.
        box.setPressed(true);
        box.performClick();
    }

    @Test
    public void followedGamesPageListsTheGameFollowedOnTheHomePanelAndUnfollowsIt() throws Exception {
        Bundle expect = new Bundle();
        // One expected game, id 71, is fed to the home panel's new-game list. Clicking the button
        // in its first row follows it.
        expect.putString("list", new JSONArray().put(new JSONObject().put("gameId", 71).put("gameName", "Expected")
                .put("packageName", "cn.game.expected").put("onlineStatus", 1)).toString());
        HomePanel.getInstance().onRequestFinished(ApiUrls.newGameExpect(), expect);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) MainTestSupport.findViewOfType(root, NewGameExpectPanel.class).findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnItemButton).performClick();

        BasePanel page = tap(R.id.my_follow_lv);
        assertEquals("Expected", firstRow(page));
        assertTrue(openRow(page) instanceof GameDetailPage);

        // Removing the only row unfollows game 71 in the database, drops the row from the page and
        // shows the empty text.
        page.findView(R.id.btnItemRemove).performClick();
        assertFalse(DaoFactory.getDao(InterestedGameDao.class).isInterested(71));
        assertNull(page.findView(R.id.tvItemText));
        assertEquals(View.VISIBLE, page.findView(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void favoritePageListsTheFavouredGameAndBookmarkedThreadAndRemovesThem() throws Exception {
        final FavoriteDao favorites = DaoFactory.getDao(FavoriteDao.class);
        // Opens the detail page for game 81 through the bus, then calls setDownloadObject on its
        // web view with the game named Favoured and its package data.
        NineGameClientApplication.getInstance().getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
                PageIds.PAGE_ID_GAME_DETAIL, "file:///android_asset/html/game/detail.html?gameId=81"), 1);
        GameDetailPage detail = (GameDetailPage) PageManager.getCurrent().getTopPage();
        DownloadTestSupport.invokeAsPage(detail.webView, "setDownloadObject", new JSONObject().put("gameInfo", new JSONObject()
                .put("base", new JSONObject().put("gameId", 81).put("gameName", "Favoured"))
                .put("pkg", new JSONObject().put("apk", new JSONObject().put("pkgName", "cn.game.fav")
                        .put("versionCode", 2).put("downloadUrl", "http://dl/81.apk")))));
        shadowOf(Looper.getMainLooper()).idle();
        // The assert waits through DownloadTestSupport.await until the DAO reports game 81 as a
        // favorite, instead of checking right after the press.
        press(detail.findView(R.id.cbBookmark));
        assertTrue(DownloadTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favorites.isFavorite(81);
            }
        }));
        NineGameClientApplication.getInstance().getEventBus().post(EventType.SWITCH_PAGE, new PageRequest(
                PageIds.PAGE_ID_FORUM, "http://bbs.test/thread/5"), 1);
        // Thread 5 is bookmarked through the forum page's own browser bookmark box.
        press(PageManager.getCurrent().getTopPage().findView(R.id.cbBrowserBookmark));

        BasePanel page = tap(R.id.favorite_lv);
        // The game is listed first. After it is removed, the bookmarked thread, shown by its URL,
        // becomes the first row and opens a ForumPage.
        assertEquals("Favoured", firstRow(page));
        assertTrue(openRow(page) instanceof GameDetailPage);
        page.findView(R.id.btnItemRemove).performClick();
        assertFalse(favorites.isFavorite(81));
        assertEquals("http://bbs.test/thread/5", firstRow(page));
        assertTrue(openRow(page) instanceof ForumPage);
        page.findView(R.id.btnItemRemove).performClick();
        assertFalse(DaoFactory.getDao(Bookmark.class).isBookmarked("http://bbs.test/thread/5"));
        assertEquals(View.VISIBLE, page.findView(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void aboutShowsThePackageVersionName() throws Exception {
        BasePanel about = tap(R.id.about_lv);
        // The expected version is read from the package manager, so the test does not fix it in
        // advance.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findView(R.id.about_version)).getText().toString().contains(version));
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndSendsTheTypedOneThenCloses() throws Exception {
        ContentServer server = new ContentServer().start();
        try {
            NineGameClientApplication.getInstance().getPreferences().edit()
                    .putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
            BasePanel feedback = tap(R.id.feedback_lv);
            feedback.findView(R.id.feedback_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Sending with the message empty must only show the feedback_empty toast.
            assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

            ((TextView) feedback.findView(R.id.feedback_content)).setText("Downloads stall at 99%");
            ((TextView) feedback.findView(R.id.feedback_contact)).setText("13800000000");
            feedback.findView(R.id.feedback_send).performClick();
            // Polls up to 100 times, 50 ms apart, until the feedback page closes. Each round idles
            // the looper so the handling of the server's answer can run.
            for (int i = 0; i < 100 && PageManager.getCurrent().hasPages(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse("the page closes on the answer", PageManager.getCurrent().hasPages());
            assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
            // A single report shows that the empty attempt sent nothing.
            assertEquals("only the typed message was sent", 1, server.getReports().size());
            Map<String, String> report = server.getReports().get(0);
            assertEquals("Downloads stall at 99%", report.get("content"));
            assertEquals("13800000000", report.get("tel"));
        } finally {
            server.stop();
        }
    }
}
