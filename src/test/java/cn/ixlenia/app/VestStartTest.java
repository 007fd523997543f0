/*
 * Tests the vest period at start. The first start time is kept in default shared preferences under
 * "prefs_key_vest_start_time", and VestMode reports whether the period is still on. Two
 * Application subclasses write a start time 6 or 1 days back before super.onCreate, and each test
 * picks one through @Config(application = ...). After five days, the start-up check asks for
 * recommendations and saves them, and the my-games grid shows them. Inside the period,
 * recommendRequestTime stays 0.
 */
package cn.ixlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.biz.main.VestMode;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

/** The vest period at start: it ends five days after the first start, and then the gated parts run. */
@RunWith(RobolectricTestRunner.class)
public class VestStartTest {
    /**
     * One day in milliseconds is 86,400,000. The L keeps days * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static ContentServer server;
    /**
     * Kept so a test can compare VestMode.getVestStartTime with the exact value written.
     */
    private static long vestStartTime;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app as it starts again some days after its first start. */
    static void startedDaysAgo(NineGameClientApplication app, int days) {
        // For 6 days this is now minus 518,400,000 ms.
        vestStartTime = System.currentTimeMillis() - days * DAY;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("prefs_key_vest_start_time", vestStartTime).commit();
        // Also points the request base URL at the local server, so the start-up check and the
        // recommendation request go there.
        app.getPreferences().edit().putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
    }

    public static class SixDaysLater extends NineGameClientApplication {
        @Override
        public void onCreate() {
            startedDaysAgo(this, 6);
            // The values are written before super.onCreate so they are in place when the app's own
            // start reads them.
            super.onCreate();
        }
    }

    public static class OneDayLater extends NineGameClientApplication {
        @Override
        public void onCreate() {
            startedDaysAgo(this, 1);
            super.onCreate();
        }
    }

    private static void awaitStartupCheck(NineGameClientApplication app) throws Exception {
        // Up to 100 rounds of 100 ms, about 10 s. Both the start-up check and the recommendation
        // data must be done.
        for (int i = 0; i < 100 && !(app.isStartupCheckDone() && app.isRecommendDataReady()); i++) {
            Thread.sleep(100);
            // the request's answer comes back on the main looper
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(app.isStartupCheckDone() && app.isRecommendDataReady());
    }

    @Test
    @Config(application = SixDaysLater.class)
    public void afterFiveDaysTheVestEndsAndTheRecommendationsAreAskedAndShown() throws Exception {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        assertFalse(VestMode.isVest());
        awaitStartupCheck(app);
        assertTrue(app.recommendRequestTime != 0);
        assertNotNull(app.getPreferences().getString("recommend_jsonarray_data", null));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor advances the looper clock by 500 ms per round, up to 10 s, so delayed posts run
        // until the grid exists.
        for (int i = 0; i < 20 && activity.findViewById(R.id.gvMyGames) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        GridView grid = (GridView) activity.findViewById(R.id.gvMyGames);
        assertNotNull(grid);
        // Each adapter item is a JSONObject. The first must be the game the ContentServer's data
        // names first.
        JSONObject first = (JSONObject) grid.getAdapter().getItem(0);
        assertEquals("Star Fleet", first.getString("gameName"));
    }

    @Test
    @Config(application = OneDayLater.class)
    public void insideThePeriodTheVestStaysOnAndNoRecommendationsAreAsked() throws Exception {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        assertTrue(VestMode.isVest());
        // The reported start is the one written before start, so a restart inside the period keeps
        // it rather than resetting it.
        assertEquals(vestStartTime, VestMode.getVestStartTime());
        awaitStartupCheck(app);
        assertEquals(0, app.recommendRequestTime);
    }
}
