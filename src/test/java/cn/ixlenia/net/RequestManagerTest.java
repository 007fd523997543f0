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
import cn.ixlenia.lib.datadroid.requestmanager.c;
import cn.ixlenia.net.api.ApiUrls;
import cn.ixlenia.net.request.GameIdForPkgRequest;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

/** Requests through RequestManager to the content server stand-in and back to the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RequestManagerTest {

    private ContentServer server;
    private RequestManager manager;

    /** Records the one callback a request gets. */
    static class Listener implements c {
        Bundle data;
        boolean failed;
        int errorType;
        int statusCode;
        boolean done;

        @Override
        public void a(Request request, Bundle data) {
            this.data = data;
            done = true;
        }

        @Override
        public void a(Request request, Bundle data, int errorType, int statusCode) {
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
        app.getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
        manager = new RequestManager(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Listener run(Request request) throws InterruptedException {
        Listener listener = new Listener();
        manager.execute(request, listener);
        long end = System.currentTimeMillis() + 10000;
        while (!listener.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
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
        assertNotNull(l.data.getString("dailyRecommendWordsPage"));
    }

    @Test
    public void newGameExpectIsTheColumnsList() throws Exception {
        Listener l = run(ApiUrls.newGameExpect());
        assertFalse(l.failed);
        JSONArray list = new JSONArray(l.data.getString("list"));
        assertEquals(2, list.length());
        assertEquals(103, list.getJSONObject(0).getInt("gameId"));
        assertEquals(2, new JSONObject(l.data.getString("page")).getInt("total"));
    }

    @Test
    public void gameIdForPkgHandsTheUpdateTypeBackInTheBundle() throws Exception {
        JSONObject pkgs = new JSONObject().put("com.example.kart", new JSONObject()).put("org.other", new JSONObject());
        Listener l = run(ApiUrls.createGameIdForPkgRequest(pkgs.toString(), GameIdForPkgRequest.TYPE_PARTIAL));
        assertFalse(l.failed);
        assertEquals(GameIdForPkgRequest.TYPE_PARTIAL, l.data.getInt(GameIdForPkgRequest.updateTypeFieldKey, -1));
        JSONObject infos = new JSONObject(l.data.getString(GameIdForPkgRequest.gameIdInfosKey));
        assertEquals(104, infos.getJSONObject("com.example.kart").getInt("game_id"));
        assertEquals(-1, infos.getJSONObject("org.other").getInt("game_id"));
    }

    @Test
    public void unreachableServerGoesToTheFailureCallback() throws Exception {
        server.stop();
        Listener l = run(ApiUrls.giftIncrCount("0"));
        assertTrue(l.failed);
        assertEquals(RequestManager.ERROR_TYPE_CONNEXION, l.errorType);
        assertEquals(-1, l.statusCode);
    }

    @Test
    public void giftIncrCountCountsGiftsAfterLastTimeAndStoresServerTime() throws Exception {
        Listener l = run(ApiUrls.giftIncrCount("1705000000000"));
        assertFalse(l.failed);
        assertEquals(2, l.data.getInt("incrCount"));
        assertEquals(String.valueOf(l.data.getLong("currTime")), NineGameClientApplication.getInstance()
                .getPrefs().getString("get_gift_incr_count_last_time", null));
    }

    @Test
    public void httpErrorStatusGoesToTheFailureCallback() throws Exception {
        Request request = new Request(ApiUrls.TYPE_INDEX).put("url", server.getBaseUrl() + "/api/no.such.op")
                .put("data", "{}").put("page", "{}");
        Listener l = run(request);
        assertTrue(l.failed);
        assertEquals(RequestManager.ERROR_TYPE_CONNEXION, l.errorType);
        assertEquals(404, l.statusCode);
    }
}
