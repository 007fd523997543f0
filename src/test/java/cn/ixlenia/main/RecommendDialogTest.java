/*
 * Tests the recommendation dialog against games stored as a JSON array in the app's preferences
 * under recommend_jsonarray_data. setUp stores two games, Alpha and Beta, before every test,
 * because the dialog reads them when it is constructed. Taps call the grid's item click listener
 * directly. Checks read the count text, the download button's enabled state, the posted POP_PAGE
 * and RECOMMEND_PAGE_IS_CLOSE events, and whether the stored array was removed.
 */
package cn.ixlenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.browser.RecommendDialog;
import cn.ixlenia.module.event.EventType;

/** The first-run recommendation dialog: the stored games, all checked; skip and download. */
@RunWith(RobolectricTestRunner.class)
public class RecommendDialogTest {

    private NineGameClientApplication app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = NineGameClientApplication.getInstance();
        // A plain Activity serves as the dialog's context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray games = new JSONArray();
        games.put(game(11, "Alpha", 3000));
        games.put(game(12, "Beta", 5000));
        app.getPrefs().edit().putString("recommend_jsonarray_data", games.toString()).commit();
    }

    private static JSONObject game(int id, String name, long size) throws Exception {
        JSONObject game = new JSONObject().put("name", name).put("id", id).put("logourl", "http://img/" + id + ".png")
                .put("issimple", true).put("category", "RPG");
        JSONObject gpkg = new JSONObject().put("packageName", "com.game" + id).put("versionName", "1.0")
                .put("versionCode", 1).put("downUrl", "http://dl/" + id + ".apk").put("signMD5", "x")
                .put("fileSize", size).put("type", 0).put("id", id * 10);
        return new JSONObject().put("game", game).put("gpkg", gpkg);
    }

    private void tap(GridView grid, int position) {
        // The cell comes from the adapter directly, so the tap does not depend on the grid having
        // been laid out. The position is also passed as the row id.
        View cell = grid.getAdapter().getView(position, null, grid);
        AdapterView.OnItemClickListener listener = grid.getOnItemClickListener();
        listener.onItemClick(grid, cell, position, position);
    }

    @Test
    public void showsStoredGamesAllCheckedAndPadsTheRow() {
        RecommendDialog dialog = new RecommendDialog(activity);
        GridView grid = (GridView) dialog.findView(R.id.gvMyGames);
        // Two games give three cells because the row is padded with one placeholder. The count
        // text reports the 2 checked games.
        assertEquals(3, grid.getAdapter().getCount());
        String mark = ((TextView) dialog.findView(R.id.mark)).getText().toString();
        assertTrue(mark, mark.contains("2"));
    }

    @Test
    public void tappingGamesAndPlaceholderKeepsCountRight() {
        RecommendDialog dialog = new RecommendDialog(activity);
        GridView grid = (GridView) dialog.findView(R.id.gvMyGames);
        Button download = (Button) dialog.findView(R.id.btn_download);
        tap(grid, 2); // the placeholder cell: nothing changes
        assertTrue(((TextView) dialog.findView(R.id.mark)).getText().toString().contains("2"));
        // Unchecking both games disables download. Checking Beta again re-enables it and brings
        // the count to 1.
        tap(grid, 0);
        tap(grid, 1);
        assertFalse(download.isEnabled());
        tap(grid, 1);
        assertTrue(download.isEnabled());
        assertTrue(((TextView) dialog.findView(R.id.mark)).getText().toString().contains("1"));
    }

    @Test
    public void skipClosesAndDropsTheStoredGames() {
        MainTestSupport.Recorder pops = new MainTestSupport.Recorder(EventType.POP_PAGE);
        MainTestSupport.Recorder closed = new MainTestSupport.Recorder(EventType.RECOMMEND_PAGE_IS_CLOSE);
        RecommendDialog dialog = new RecommendDialog(activity);
        // Skip posts exactly one POP_PAGE and one RECOMMEND_PAGE_IS_CLOSE event, and removes the
        // stored array.
        dialog.findView(R.id.btn_skip).performClick();
        assertEquals(1, pops.data.size());
        assertEquals(1, closed.data.size());
        assertNull(app.getPrefs().getString("recommend_jsonarray_data", null));
    }

    @Test
    public void downloadWithCheckedGamesClosesAndWithNoneStaysOpen() {
        MainTestSupport.Recorder pops = new MainTestSupport.Recorder(EventType.POP_PAGE);
        RecommendDialog dialog = new RecommendDialog(activity);
        GridView grid = (GridView) dialog.findView(R.id.gvMyGames);
        tap(grid, 0);
        tap(grid, 1);
        // With both games unchecked the click does nothing: no pop event is posted and the stored
        // array stays.
        dialog.findView(R.id.btn_download).performClick();
        assertEquals(0, pops.data.size());
        assertNotNull(app.getPrefs().getString("recommend_jsonarray_data", null));

        // Once Beta is checked again, the same click closes the dialog and clears the stored
        // games.
        tap(grid, 1);
        dialog.findView(R.id.btn_download).performClick();
        assertEquals(1, pops.data.size());
        assertNull(app.getPrefs().getString("recommend_jsonarray_data", null));
    }
}
