/*
 * Builds stat lines through StatHelper and checks that, once EventStatReporter flushes them, the
 * local ContentServer received them with the expected fields. setUp points
 * RequestHelper.PREF_SERVER_URL at the server, and tearDown stops it. The test polls the server's
 * recorded lines while pumping the main looper, for up to ten seconds, until both lines it looks
 * for have appeared.
 */
package cn.ixlenia.net;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.net.request.RequestHelper;
import cn.ixlenia.stubs.ContentServer;

/** Stat lines built by StatHelper reach the stat API through EventStatReporter. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StatReporterTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer().start();
        NineGameClientApplication.getInstance().getPreferences().edit()
                .putString(RequestHelper.PREF_SERVER_URL, server.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statLinesAreUploadedWithFieldsFromTheStatInfo() throws Exception {
        JSONObject page = new JSONObject();
        // Stores stat info on the page object, from which reportClick then takes the fields it is
        // given as null.
        StatHelper.appendStatInfo(page, StatHelper.buildStatInfo("btn_down", "xqy_gsxz", "104", ""));
        StatHelper.reportClick(page, "btn_open", null, null, "12");
        // With a null page there is no stat info to fall back on, so the missing fields stay
        // empty.
        StatHelper.stat((JSONObject) null, "index", "mryj", "102", null, "2");
        // flush is called so that the queued lines are sent during the test.
        EventStatReporter.getInstance().flush();

        long end = System.currentTimeMillis() + 10000;
        String open = null;
        String index = null;
        // Loops until both lines are found; each pass rescans every recorded line, because they
        // arrive from the reporter's send.
        while ((open == null || index == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (String line : server.getStatLines()) {
                if (line.contains("`btn_open`")) {
                    open = line;
                } else if (line.contains("`index`mryj`")) {
                    index = line;
                }
            }
        }
        // each line is "<time>`<fields>"; null fields come from the page's stat info, else empty
        assertTrue(String.valueOf(open), open != null && open.endsWith("`btn_open`xqy_gsxz`104`12"));
        // The fourth field is empty because its null argument has no page info to fill it from,
        // which gives the two backticks in a row before 2.
        assertTrue(String.valueOf(index), index != null && index.endsWith("`index`mryj`102``2"));
    }
}
