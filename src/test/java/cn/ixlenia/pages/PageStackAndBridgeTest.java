/*
 * Tests the page stack and the script bridge of the browser pages under Robolectric. setUp clears
 * DatabaseManager's instance and DaoFactory's cached DAOs by reflection, deletes ninegame.db, and
 * then builds an activity with a FrameLayout into which a PageManager opens pages; tearDown
 * destroys the manager. Pages open either through events posted on the application's event bus or
 * directly through PageManager.open. Bridge calls are made with DownloadTestSupport.invokeAsPage,
 * as a web page would make them, and awaitCallback reads their answers back from the last script
 * loaded into the tab. A started download shows up as a DownloadService start whose extra carries
 * the DownloadRecord.
 */
package cn.ixlenia.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.ixlenia.R;
import cn.ixlenia.api.bridge.BridgeRequest;
import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.base.ui.TextProcessBar;
import cn.ixlenia.biz.browser.ForumPage;
import cn.ixlenia.biz.browser.GameDetailPage;
import cn.ixlenia.biz.browser.RemotePage;
import cn.ixlenia.biz.browser.SpecialWebPage;
import cn.ixlenia.biz.browser.TitledWebPage;
import cn.ixlenia.biz.main.DailyRecommendPanel;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.download.DownloadTestSupport;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.database.GiftDao;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.Gift;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;
import cn.ixlenia.system.service.DownloadService;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PageStackAndBridgeTest {

    private Activity activity;
    private FrameLayout container;
    private PageManager pages;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // a fresh database on this test's application (the DAOs are singletons)
        java.lang.reflect.Field db = DatabaseManager.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        java.lang.reflect.Field daos = DaoFactory.class.getDeclaredField("daos");
        daos.setAccessible(true);
        ((java.util.Map<?, ?>) daos.get(null)).clear();
        // The file is deleted after the singletons are cleared and before any DAO is fetched, so
        // the rebuilt database starts with empty tables instead of the previous test's rows.
        RuntimeEnvironment.getApplication().deleteDatabase("ninegame.db");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The manager adds the views of opened pages to the container, and the tests count and
        // inspect them there.
        pages = new PageManager(activity, container);
    }

    @After
    public void tearDown() {
        pages.onDestroy();
    }

    /**
     * Posts on the application's event bus and then idles the main looper, so the page change has
     * already happened when this returns.
     */
    private void post(EventType type, Object data) {
        NineGameClientApplication.getInstance().getEventBus().post(type, data, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result the page's callback receives, once a worker task has answered. */
    private static JSONObject awaitCallback(BrowserTab tab, String callbackId) throws Exception {
        // The answer is looked for in the last URL the tab loaded, in the form
        // ".callback(\"id\",json);}". For cb7, the script ...callback("cb7",{"success":true});}
        // yields {"success":true}, cut from after the prefix to the last ");}".
        String prefix = ".callback(" + JSONObject.quote(callbackId) + ",";
        // Up to 100 passes of 50 ms each, idling the looper every time, because the answer comes
        // from a worker task.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(tab).getLastLoadedUrl();
            if (script != null && script.contains(prefix)) {
                String json = script.substring(script.indexOf(prefix) + prefix.length());
                return new JSONObject(json.substring(0, json.lastIndexOf(");}")));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no callback " + callbackId);
    }

    /** Opens the detail page, hands it a game as its web page would and returns the button label. */
    private String detailButtonLabel(int gameId, String pkgName) throws Exception {
        // Opens GameDetailPage through SWITCH_PAGE with the game id in its URL.
        post(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_GAME_DETAIL,
                "file:///android_asset/html/game/detail.html?gameId=" + gameId));
        GameDetailPage page = (GameDetailPage) pages.getTopPage();
        // The object has the shape detail.html passes: gameInfo.base with id and name, and
        // gameInfo.pkg.apk with package, versionCode 2 and a download URL.
        DownloadTestSupport.invokeAsPage(page.webView, "setDownloadObject", new JSONObject().put("gameInfo", new JSONObject()
                .put("base", new JSONObject().put("gameId", gameId).put("gameName", "G" + gameId))
                .put("pkg", new JSONObject().put("apk", new JSONObject().put("pkgName", pkgName)
                        .put("versionCode", 2).put("downloadUrl", "http://dl/" + gameId + ".apk")))));
        shadowOf(Looper.getMainLooper()).idle();
        // The text of the progress bar is the label that the tests compare for each download
        // state.
        return ((TextProcessBar) page.findView(R.id.pbDownloadProgress)).getText();
    }

    /**
     * Stores a 100-byte record. A finished record (status 3) holds all 100 bytes, and any other
     * status holds 40, as a paused download would.
     */
    private static void storeRecord(int gameId, String pkgName, int status) {
        DownloadRecord record = new DownloadRecord();
        record.gameId = gameId;
        record.pkgName = pkgName;
        record.fileLength = 100;
        record.downloadedBytes = status == 3 ? 100 : 40;
        record.status = status;
        DaoFactory.getDao(GameDao.class).insert(record);
    }

    @Test
    public void detailButtonFollowsTheDownloadRecordState() throws Exception {
        // Game 61 has no record, and games 62 and 63 get status 2 and 3 before their page opens;
        // each label follows the stored status.
        assertEquals("not downloaded", "下载", detailButtonLabel(61, "cn.game.none"));
        storeRecord(62, "cn.game.paused", 2);
        assertEquals("paused", "继续", detailButtonLabel(62, "cn.game.paused"));
        storeRecord(63, "cn.game.done", 3);
        assertEquals("downloaded", "安装", detailButtonLabel(63, "cn.game.done"));
    }

    @Test
    public void detailButtonOfAFailedDownloadRetriesIt() throws Exception {
        storeRecord(64, "cn.game.failed", 4);
        assertEquals("重试", detailButtonLabel(64, "cn.game.failed"));
        // Drains the services started earlier, so that the start awaited after the click can only
        // come from it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services started before the tap
        }
        pages.getTopPage().findView(R.id.btnDownload).performClick();
        // the resume (20003) reaches the background side, which starts the download service
        assertNotNull(DownloadTestSupport.awaitStarted(DownloadService.class));
    }

    /** The record of the download that a 20001 starts: the extra of DownloadService's start. */
    private static DownloadRecord startedDownload() throws Exception {
        Intent started = DownloadTestSupport.awaitStarted(DownloadService.class);
        assertNotNull("a download starts", started);
        return started.getParcelableExtra("downloadRecord");
    }

    @Test
    public void detailPageOpenedByGameIdAloneDownloadsTheGameOfTheServersInfo() throws Exception {
        // This test starts its own ContentServer, stopped in finally, because it needs the
        // server's game info.
        ContentServer server = new ContentServer().start();
        try {
            NineGameClientApplication.getInstance().getPreferences().edit()
                    .putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
            // Opens the detail page by game id alone, so the page has no package until the
            // server's info is fetched.
            PageJumper.openGameDetailPage(101);
            shadowOf(Looper.getMainLooper()).idle();
            GameDetailPage page = (GameDetailPage) pages.getTopPage();
            // detail.html with no package in its URL: the server's info of the game, converted, to the bar
            DownloadTestSupport.invokeAsPage(page.webView, "getGameInfos", new JSONObject().put("gameIds", new JSONArray().put(101))
                    .put("callbackId", "cb1"));
            // The getGameInfos answer is keyed by the id as a string, "101".
            JSONObject game = awaitCallback(page.webView, "cb1").getJSONObject("data").getJSONObject("101");
            // Fields of the server's info are renamed into the game/gpkg shape that
            // convertGameInfo takes: gameName becomes name, and downloadUrl becomes downUrl.
            DownloadTestSupport.invokeAsPage(page.webView, "convertGameInfo", new JSONObject().put("callbackId", "cb2").put("gameInfo",
                    new JSONObject().put("game", new JSONObject().put("id", 101).put("name", game.getString("gameName")))
                            .put("gpkg", new JSONObject().put("packageName", game.getString("packageName"))
                                    .put("versionCode", game.getInt("versionCode"))
                                    .put("downUrl", game.getString("downloadUrl")))));
            // The converted data from cb2 goes to setDownloadObject as gameInfo, the same call
            // that detailButtonLabel makes.
            DownloadTestSupport.invokeAsPage(page.webView, "setDownloadObject",
                    new JSONObject().put("gameInfo", awaitCallback(page.webView, "cb2").getJSONObject("data")));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("下载", ((TextProcessBar) page.findView(R.id.pbDownloadProgress)).getText());

            // The tap must start a download whose record carries the server's package and URL for
            // game 101.
            page.findView(R.id.btnDownload).performClick();
            DownloadRecord record = startedDownload();
            assertEquals(101, record.gameId);
            assertEquals("com.example.starfleet", record.pkgName);
            assertTrue(record.downloadUrl, record.downloadUrl.endsWith("/apk/starfleet.apk"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dailyRecommendationButtonStartsItsGamesDownload() throws Exception {
        // The reply Message is built by hand, with the same key the request test reads,
        // dailyRecommendIconsData, holding one game.
        DailyRecommendPanel panel = new DailyRecommendPanel(activity, null);
        Message reply = new Message();
        reply.getData().putString("dailyRecommendIconsData", new JSONArray().put(new JSONObject().put("gameId", 71)
                .put("gameName", "Daily").put("downloadInfo", new JSONObject().put("packageName", "cn.game.daily")
                        .put("versionCode", 4).put("downloadUrl", "http://dl/71.apk").put("fileSize", 2048))).toString());
        // handleMessage fills the panel's list from that array, so row 0 is game 71.
        panel.handleMessage(reply);
        ListView list = (ListView) panel.findViewById(R.id.lvDownloadedForHomePage);
        // getView builds row 0 outside any layout, so its button can be clicked directly.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnItemButton).performClick();

        DownloadRecord record = startedDownload();
        assertEquals(71, record.gameId);
        assertEquals("cn.game.daily", record.pkgName);
        assertEquals("http://dl/71.apk", record.downloadUrl);
        // The fileSize of 2048 in downloadInfo becomes the record's fileLength.
        assertEquals(2048, record.fileLength);
    }

    @Test
    public void myGiftsCallOfAPageAnswersItsCallbackWithTheStoredGifts() throws Exception {
        // Gift 901 is stored before 902, and the answer lists 902 first.
        GiftDao gifts = DaoFactory.getDao(GiftDao.class);
        gifts.insert(new Gift(0, 901L, 61, "cn.game.a", "{\"code\":\"X1\"}", 1, 0, 0, "Gift A",
                "sum", "http://i/a.png", "", 0, 1L, 2L));
        gifts.insert(new Gift(0, 902L, 62, "cn.game.b", "{\"code\":\"X2\"}", 1, 0, 0, "Gift B",
                "sum", "http://i/b.png", "", 0, 1L, 2L));
        BrowserTab tab = new BrowserTab(activity);

        DownloadTestSupport.invokeAsPage(tab, "getMyGiftInfos", new JSONObject().put("callbackId", "cb7"));

        JSONObject result = awaitCallback(tab, "cb7");
        assertTrue(result.toString(), result.getBoolean("success"));
        JSONArray rows = result.getJSONArray("data");
        assertEquals(2, rows.length());
        // newest row first
        assertEquals("902", rows.getJSONObject(0).getString("giftId"));
        assertEquals("Gift B", rows.getJSONObject(0).getString("title"));
        // giftCode is stored as JSON text and comes back parsed, so its code field is read from an
        // object.
        assertEquals("X2", rows.getJSONObject(0).getJSONObject("giftCode").getString("code"));
        assertEquals("cn.game.a", rows.getJSONObject(1).getString("packageName"));
    }

    @Test
    public void downloadImageRefusesANameThatLeavesTheWebImageFolder() throws Exception {
        BrowserTab tab = new BrowserTab(activity);

        // The last path segment ..%2F decodes to ../, which would step out of the image folder.
        DownloadTestSupport.invokeAsPage(tab, "downloadImage", new JSONObject().put("callbackId", "cb8")
                .put("url", "http://127.0.0.1:1/img/..%2Fpic.png"));

        JSONObject result = awaitCallback(tab, "cb8");
        assertFalse(result.getBoolean("success"));
        // The refusal comes back as success false with an errMsg starting "url error:".
        assertTrue(result.toString(), result.getString("errMsg").startsWith("url error:"));
    }

    @Test
    public void readFileAnswersAFilesTextAndAFailureForAMissingFile() throws Exception {
        // Writes note.txt under getDataPath(), and the bridge path /note.txt is read relative to
        // that folder. The apostrophe checks that the text survives being placed into the callback
        // script.
        java.nio.file.Files.write(new java.io.File(NineGameClientApplication.getInstance().getDataPath(), "note.txt")
                .toPath(), "it's".getBytes("UTF-8"));
        BrowserTab tab = new BrowserTab(activity);

        DownloadTestSupport.invokeAsPage(tab, "readFile", new JSONObject().put("callbackId", "cb9")
                .put("path", "/note.txt").put("encoding", "UTF-8"));
        assertEquals("it's", awaitCallback(tab, "cb9").getString("data"));
        DownloadTestSupport.invokeAsPage(tab, "readFile", new JSONObject().put("callbackId", "cb10")
                .put("path", "/none.txt").put("encoding", "UTF-8"));
        // A missing file gets an answer of success false; the callback is still answered.
        assertFalse(awaitCallback(tab, "cb10").getBoolean("success"));
    }

    @Test
    public void scriptsOfALocalFullscreenPageGetNoAccessToOtherOrigins() {
        pages.open(PageIds.PAGE_ID_FULLSCREEN_COMMON, null);
        android.webkit.WebSettings settings = ((SpecialWebPage) pages.getTopPage()).webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        // File URLs may not reach other origins, even though JavaScript is enabled.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void switchPageOpensThePageOfTheIdAndPopPageClosesIt() {
        post(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_GAME_DETAIL,
                "file:///android_asset/html/game/detail.html?gameId=7"));
        assertTrue(pages.getTopPage() instanceof GameDetailPage);
        // Opening adds one child view to the container, and popping removes it again.
        assertEquals(1, container.getChildCount());

        post(EventType.POP_PAGE, null);
        assertNull(pages.getTopPage());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void fullscreenPageHasNoTitleBarWhileCommonPageHasOne() {
        pages.open(PageIds.PAGE_ID_FULLSCREEN_COMMON, null);
        SpecialWebPage fullscreen = (SpecialWebPage) pages.getTopPage();
        assertFalse(fullscreen instanceof TitledWebPage);
        // The full-screen page hides its header bar, while the page opened next shows its own.
        assertEquals(android.view.View.GONE, fullscreen.findView(R.id.header_bar).getVisibility());

        pages.open(PageIds.PAGE_ID_SPECIAL, null);
        assertEquals(android.view.View.VISIBLE,
                ((SpecialWebPage) pages.getTopPage()).findView(R.id.header_bar).getVisibility());
        // the full-screen page below is hidden while a normal page covers it
        assertEquals(android.view.View.GONE, fullscreen.getView().getVisibility());

        // Back closes the top page, and the full-screen page below becomes top and visible again.
        assertTrue(pages.onBackPressed());
        assertEquals(fullscreen, pages.getTopPage());
        assertEquals(android.view.View.VISIBLE, fullscreen.getView().getVisibility());
    }

    @Test
    public void remotePageShowsTheLoadedPageInPlaceOfTheLoadingView() {
        // The test calls onPageFinished itself instead of waiting for the address to load.
        RemotePage page = (RemotePage) pages.open(PageIds.PAGE_ID_REMOTE, "http://127.0.0.1:1/r.html");
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "http://127.0.0.1:1/r.html");
        assertEquals(android.view.View.VISIBLE, page.webView.getVisibility());
        assertEquals(android.view.View.GONE, page.findView(R.id.loadingTv).getVisibility());
    }

    @Test
    public void backClosesTheTopPageAndIsLeftToTheActivityWhenNoneIsOpen() {
        pages.open(PageIds.PAGE_ID_FORUM, null);
        assertTrue(pages.getTopPage() instanceof ForumPage);
        assertTrue(pages.onBackPressed());
        assertFalse(pages.hasPages());
        // With no pages open, onBackPressed returns false, which leaves back to the activity.
        assertFalse(pages.onBackPressed());
    }

    @Test
    public void anIdWithoutPageOpensNothing() {
        // PAGE_ID_TEST has no page, so open returns null and the stack stays empty.
        assertNull(pages.open(PageIds.PAGE_ID_TEST, null));
        assertFalse(pages.hasPages());
    }

    @Test
    public void bridgeKnowsTheTaskMethodsAndRefusesOthers() {
        NineGameClientJSBridge bridge = new NineGameClientJSBridge(new BrowserTab(activity));
        // dispatch returns true for a known client method such as setTitle, and false for an
        // unknown name.
        assertTrue(bridge.dispatch(new BridgeRequest(
                "{\"clz\":\"client\",\"method\":\"setTitle\",\"args\":{\"title\":\"T\"}}")));
        assertFalse(bridge.dispatch(new BridgeRequest("{\"clz\":\"client\",\"method\":\"noSuchCall\"}")));
    }
}
