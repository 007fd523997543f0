/*
 * Drives requests built by ApiUrls through a RequestManager against a local ContentServer and
 * checks what reaches the RequestListener. setUp starts the server, stores its base URL under
 * RequestHelper.PREF_SERVER_URL so that requests go to it, and then builds the manager; tearDown
 * stops the server. run() executes a request and pumps the main looper until the listener's single
 * callback arrives or ten seconds pass. The failure tests cover a stopped server, an HTTP 404 and
 * a reply whose state code marks failure; the last one answers from its own HttpServer.
 */
package cn.ixlenia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.datadroid.requestmanager.Request;
import cn.ixlenia.lib.datadroid.requestmanager.RequestManager;
import cn.ixlenia.lib.datadroid.requestmanager.RequestListener;
import cn.ixlenia.module.flex.FlexParamManager;
import cn.ixlenia.module.flex.FlexParams;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.GameIdForPkgRequest;
import cn.ixlenia.net.request.GenericRequest;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.net.request.UpgradeRequest;
import cn.ixlenia.stubs.ContentServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/** Requests through RequestManager to the content server stand-in and back to the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RequestManagerTest {

    private ContentServer server;
    private RequestManager manager;

    /** Records the one callback a request gets. */
    static class Listener implements RequestListener {
        Bundle data;
        boolean failed;
        int errorType;
        int statusCode;
        /**
         * Both callbacks set this flag last, after filling the other fields that the test reads
         * once run() stops waiting.
         */
        boolean done;

        @Override
        public void onRequestFinished(Request request, Bundle data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onRequestError(Request request, Bundle data, int errorType, int statusCode) {
            this.data = data;
            this.failed = true;
            this.errorType = errorType;
            this.statusCode = statusCode;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ContentServer().start();
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // commit is synchronous, so the URL is stored before the manager is built and before the
        // first request reads it.
        app.getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
        manager = new RequestManager(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls instead of blocking. Robolectric runs work posted to the main looper only when idle()
     * is called, so each pass runs that work and then sleeps 10 ms until the listener is done or
     * the deadline passes.
     */
    private Listener run(Request request) throws InterruptedException {
        Listener listener = new Listener();
        manager.execute(request, listener);
        long end = System.currentTimeMillis() + 10000;
        while (!listener.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout fails with "no callback" instead of returning a listener with empty fields.
        assertTrue("no callback", listener.done);
        return listener;
    }

    @Test
    public void dailyRecommendCombineComesBackPerAlias() throws Exception {
        Listener l = run(ApiUrls.dailyRecommend());
        assertFalse(l.failed);
        // icons: ad type 100, page 1 of size 1 -> the first game of that list (102)
        JSONArray icons = new JSONArray(l.data.getString("dailyRecommendIconsData"));
        assertEquals(1, icons.length());
        assertEquals(102, icons.getJSONObject(0).getInt("gameId"));
        assertEquals("com.example.dragon", icons.getJSONObject(0).getJSONObject("downloadInfo").getString("packageName"));
        // words: type 400, size 3
        assertEquals(3, new JSONArray(l.data.getString("dailyRecommendWordsData")).length());
        // The words page only has to be present; its contents aren't checked.
        assertNotNull(l.data.getString("dailyRecommendWordsPage"));
    }

    @Test
    public void newGameExpectIsTheColumnsList() throws Exception {
        Listener l = run(ApiUrls.newGameExpect());
        assertFalse(l.failed);
        JSONArray list = new JSONArray(l.data.getString("list"));
        assertEquals(2, list.length());
        assertEquals(103, list.getJSONObject(0).getInt("gameId"));
        // The page object comes back as JSON text, and its total of 2 matches the two listed
        // games.
        assertEquals(2, new JSONObject(l.data.getString("page")).getInt("total"));
    }

    @Test
    public void gameIdForPkgHandsTheUpdateTypeBackInTheBundle() throws Exception {
        JSONObject pkgs = new JSONObject().put("com.example.kart", new JSONObject()).put("org.other", new JSONObject());
        Listener l = run(ApiUrls.createGameIdForPkgRequest(pkgs.toString(), GameIdForPkgRequest.TYPE_PARTIAL));
        assertFalse(l.failed);
        // The update type passed in comes back in the result Bundle. The default of -1 makes a
        // missing key fail the assertion instead of matching.
        assertEquals(GameIdForPkgRequest.TYPE_PARTIAL, l.data.getInt(GameIdForPkgRequest.updateTypeFieldKey, -1));
        JSONObject infos = new JSONObject(l.data.getString(GameIdForPkgRequest.gameIdInfosKey));
        assertEquals(104, infos.getJSONObject("com.example.kart").getInt("game_id"));
        // A package the server doesn't know comes back with game_id -1 instead of being left out.
        assertEquals(-1, infos.getJSONObject("org.other").getInt("game_id"));
    }

    @Test
    public void unreachableServerGoesToTheFailureCallback() throws Exception {
        // Stopping the server first makes the connection fail. The status code is -1 because no
        // HTTP status was received.
        server.stop();
        Listener l = run(ApiUrls.giftIncrCount("0"));
        assertTrue(l.failed);
        assertEquals(RequestManager.ERROR_TYPE_CONNEXION, l.errorType);
        assertEquals(-1, l.statusCode);
    }

    @Test
    public void giftIncrCountCountsGiftsAfterLastTimeAndStoresServerTime() throws Exception {
        // The argument is a last time in milliseconds, and the server counts 2 gifts after it.
        Listener l = run(ApiUrls.giftIncrCount("1705000000000"));
        assertFalse(l.failed);
        assertEquals(2, l.data.getInt("incrCount"));
        // The reply's currTime is stored as text under get_gift_incr_count_last_time, so the
        // stored value equals the Bundle's long turned into a string.
        assertEquals(String.valueOf(l.data.getLong("currTime")), NineGameClientApplication.getInstance()
                .getPrefs().getString("get_gift_incr_count_last_time", null));
    }

    @Test
    public void httpErrorStatusGoesToTheFailureCallback() throws Exception {
        // A hand-built TYPE_INDEX request to an operation the server does not serve, which it
        // answers with 404.
        Request request = new Request(ApiUrls.TYPE_INDEX).put("url", server.getBaseUrl() + "/api/no.such.op")
                .put("data", "{}").put("page", "{}");
        Listener l = run(request);
        assertTrue(l.failed);
        assertEquals(RequestManager.ERROR_TYPE_CONNEXION, l.errorType);
        // An HTTP error has the same ERROR_TYPE_CONNEXION as an unreachable server; only the
        // status code, 404 here against -1, tells them apart.
        assertEquals(404, l.statusCode);
    }

    @Test
    public void genericRequestWithoutDataGoesOutWithoutAPayload() throws Exception {
        // No "data" key is put, yet the request must still be sent and succeed.
        Request request = new Request(ApiUrls.TYPE_INDEX).put("url", server.getBaseUrl() + "/api/client.param.list")
                .put("page", "{}");
        Listener l = run(request);
        assertFalse(l.failed);
        assertTrue(l.data.getString(GenericRequest.responseKey).contains("check_get_gift_time_interval"));
    }

    @Test
    public void signedNetGameInfoListKeepsOnlyTheAskedGames() throws Exception {
        String games = new JSONArray().put(new JSONObject().put("gameId", 102))
                .put(new JSONObject().put("gameId", 104)).toString();
        Listener l = run(ApiUrls.buildInterestedGameRequest(games, 1, 0L, "imei", "model", 35, null));
        assertFalse(l.failed);
        // PushNoticeManager reads "data": sceneList, eventList, apkList, reqTime
        JSONObject data = new JSONObject(l.data.getString("data"));
        assertEquals(7001, data.getJSONArray("sceneList").getJSONObject(0).getInt("sceneId"));
        assertEquals(0, data.getJSONArray("eventList").length());
        assertEquals(104, data.getJSONArray("apkList").getJSONObject(0).getInt("gameId"));
        assertTrue(data.has("reqTime"));
    }

    @Test
    public void upgradeFormRequestAnswersOnlyANewerVersion() throws Exception {
        // Version 5 is older than the server's 9999, so the reply carries 9999. Asking with 9999
        // gets an empty object back, and the request still succeeds.
        Listener newer = run(ApiUrls.buildUpgradeCheckRequest("35", "5"));
        assertFalse(newer.failed);
        assertEquals(9999, new JSONObject(newer.data.getString(UpgradeRequest.newVersionInfosKey)).getInt("versionCode"));
        Listener same = run(ApiUrls.buildUpgradeCheckRequest("35", "9999"));
        assertEquals(0, new JSONObject(same.data.getString(UpgradeRequest.newVersionInfosKey)).length());
    }

    @Test
    public void replyWithAFailedStateGoesToTheFailureCallback() throws Exception {
        // A separate server on a free port (port 0) that answers every path with HTTP 200 and a
        // state code of 5000.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rejecting.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] out = "{\"state\":{\"code\":5000,\"msg\":\"busy\"},\"data\":{}}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        rejecting.start();
        try {
            // Points requests at this server; the next test's setUp writes its own URL again.
            NineGameClientApplication.getInstance().getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL,
                    "http://127.0.0.1:" + rejecting.getAddress().getPort()).commit();
            Listener l = run(ApiUrls.getSceneTimeRequest("[{\"sceneId\":\"7001\"}]", "imei", 35));
            assertTrue(l.failed);
            // A 200 reply whose state marks failure reaches onRequestError as ERROR_TYPE_DATA,
            // unlike the connection errors above.
            assertEquals(RequestManager.ERROR_TYPE_DATA, l.errorType);
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the server running.
            rejecting.stop(0);
        }
    }

    @Test
    public void flexParamsFromTheServerAreReadableInTheLoadingProcess() throws Exception {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // FlexParamManager runs in the background process; there FlexParams reads its own cache.
        Field main = NineGameClientApplication.class.getDeclaredField("isMainProcess");
        main.setAccessible(true);
        // The flag is set to false by reflection to take that branch, and restored to true in
        // finally so that later tests run as the main process.
        main.setBoolean(app, false);
        try {
            FlexParamManager.init();
            long end = System.currentTimeMillis() + 10000;
            // Waits until the fetch started by FlexParamManager.init() has written the
            // pref_flex_client_param cache, pumping the main looper the same way run() does.
            while (app.getPreferences().getString("pref_flex_client_param", null) == null
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(app.getPreferences().getString("pref_flex_client_param", "").contains("check_get_gift_time_interval"));
            // getInt parses the cached value into 3600000, while get returns the raw text "600000"
            // for another key.
            assertEquals(3600000, FlexParams.getInt("check_get_gift_time_interval", -1));
            assertEquals("600000", FlexParams.get("check_interested_game_interval"));
        } finally {
            main.setBoolean(app, true);
        }
    }
}
