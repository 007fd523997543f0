/*
 * Shows a dialog-style panel listing recommended games read from a JSON array saved in the app
 * preferences. initView flattens each entry into one item for GamesAdapter, pads the list with
 * empty placeholders up to a multiple of three, and shows the checked count and total size. The
 * download button hands the checked items to SelectedGamesTask on a background executor, which
 * turns each one into nested download info through buildGameInfo. Skipping, downloading or
 * pressing back all call closeRecommend, which deletes the saved array and posts the close event.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.cache.DrawableCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendDialog extends BasePanel implements View.OnClickListener
{

    GamesAdapter adapter;

    Button downloadButton;
    /**
     * Number of empty objects added after the games. GamesAdapter.getCheckedCount subtracts it
     * because those objects are always counted as checked.
     */
    int placeholderCount = 0;

    // 当前占位图的数量

    static String allSizeKey = "allSize";
    
    private TextView markView;

    private int iconSize;
    private int roundRadius;

    private Resources resources;
    /**
     * Extra pixel margin that GamesAdapter adds to the bottom line of edge cells.
     */
    int lineMargin;

    private DrawableCache drawableCache;

    /**
     * Written by GamesAdapter.getTotalSize as a side effect and read by onClick for the download
     * stat, so it holds the total from the last time that was computed.
     */
    long selectedSize;
    
    public RecommendDialog(Context context)
    {

        super(context, R.layout.recommend);
        displayType = DisplayType.TYPE_DIALOG;
        resources = this.context.getResources();

        lineMargin = resources.getDimensionPixelOffset(R.dimen.recommend_line_margin);

        drawableCache = app.getDrawableCache();
        iconSize = resources.getDimensionPixelSize(R.dimen.game_icon_width_height);
        roundRadius = resources.getDimensionPixelSize(R.dimen.mygame_draw_round_rect);

        initView();
    }

    private void initView()
    {
        // 返回
        findView(R.id.btn_skip).setOnClickListener(this);
        // 下载
        downloadButton = (Button) findView(R.id.btn_download);
        downloadButton.setOnClickListener(this);
        // The adapter starts with an empty list and is filled item by item below, so its checked
        // flags grow alongside the items.
        adapter = new GamesAdapter(this,new ArrayList<JSONObject>());
        GridView gv = (GridView) findView(R.id.gvMyGames);
        gv.setOnItemClickListener(adapter);
        gv.setAdapter(adapter);
        // With no saved array, the grid stays empty and no summary or stats are produced.
        String jsonArrStr = app.getPrefs().getString("recommend_jsonarray_data", null);
        try
        {
            if (jsonArrStr != null)
            {
                JSONArray gameArr = new JSONArray(jsonArrStr);
                int count = gameArr.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject object = gameArr.getJSONObject(i);
                    JSONObject gameInfo = new JSONObject();
                    // Both game and gpkg must be present with every field read below, or a
                    // JSONException ends the parsing. Games already added stay in the adapter, and
                    // an error stat is counted.
                    JSONObject game = object.getJSONObject("game");
                    JSONObject gpkg = object.getJSONObject("gpkg");
                    gameInfo.put("appName", game.getString("name"));
                    gameInfo.put("gameName", game.getString("name"));
                    gameInfo.put("gameId", game.getInt("id"));
                    String logoUrl = game.getString("logourl");
                    gameInfo.put("gameIcon", logoUrl);
                    boolean isSimple = game.getBoolean("issimple");
                    gameInfo.put("isSimple", isSimple);
                    String category = game.getString("category");
                    gameInfo.put("category", category);
                    gameInfo.put("pkgName", gpkg.getString("packageName"));
                    gameInfo.put("versionName", gpkg.getString("versionName"));
                    gameInfo.put("versionCode", gpkg.getInt("versionCode"));
                    gameInfo.put("downloadUrl", gpkg.getString("downUrl"));
                    gameInfo.put("sig", gpkg.getString("signMD5"));
                    gameInfo.put("fileSize", gpkg.getLong("fileSize"));
                    gameInfo.put("type", gpkg.getInt("type"));
                    gameInfo.put("pkgId", gpkg.getInt("id"));
                    // Each data package gets the game's icon, isSimple and category copied in, and
                    // its fileSize adds to otherSize.
                    long otherSize = 0;
                    if (gpkg.has("dataPkgsField"))
                    {
                        JSONArray dataPkgsField = gpkg.getJSONArray("dataPkgsField");
                        for (int j = 0; j < dataPkgsField.length(); j++)
                        {
                            JSONObject jsonObject = dataPkgsField.getJSONObject(j);
                            jsonObject.put("gameIcon", logoUrl);
                            jsonObject.put("isSimple", isSimple);
                            jsonObject.put("category", category);
                            otherSize += jsonObject.getLong("fileSize");
                        }
                        gameInfo.put("dataPkgsField", dataPkgsField);
                    }
                    // allSize is the apk size plus the sizes of all data packages. For example, an
                    // apk fileSize of 100 with data packages of 30 and 20 gives 150.
                    gameInfo.put(allSizeKey, otherSize + gameInfo.getLong("fileSize"));
                    adapter.addItem(gameInfo);

                }
                // Pads the list to a multiple of three. Four games (remainder 1) get two
                // placeholders for 6 cells, five games (remainder 2) get one, and three or six
                // games get none. In the first case, the same empty object fills both slots.
                if (gameArr.length() % 3 == 1)
                {
                    JSONObject jsonObject = new JSONObject();
                    adapter.addItem(jsonObject);
                    adapter.addItem(jsonObject);
                    placeholderCount = 2;
                }
                else if (gameArr.length() % 3 == 2)
                {
                    JSONObject jsonObject = new JSONObject();
                    adapter.addItem(jsonObject);
                    placeholderCount = 1;
                }
                adapter.notifyDataSetChanged();
                showWelcomeMark(adapter.getCheckedCount(),adapter.getTotalSize());
                // Counts the time elapsed since the stored response-received time, together with
                // the network type name.
                long time = app.getPrefs().getLong("recommend_response_received_time", 0);
                long now = System.currentTimeMillis();
                EventStatReporter.getInstance().count(
                        "loadingtime`yjanck`" + (now - time) + "`" + NetworkMonitor.getNetworkType().getName());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            EventStatReporter.getInstance().count("loadingerror`yjanck`" + NetworkMonitor.getNetworkType().getName() + "`");
        }
    }

    // 热玩游戏的提示信息
    void showWelcomeMark(int checkedCount,long filesize)
    {
        // The mark view is looked up on the first call and reused after that.
        if (markView == null)
        {
            markView = (TextView) findView(R.id.mark);
        }
        // Only the size text appended after the formatted count is colored. If the formatted text
        // has 12 characters and the size has 4, the span covers characters 12 to 16.
        String str = String.format(context.getString(R.string.welcome_to_ninegame_mark), checkedCount);
        int firstLength = str.length();
        String totalsize = JsonUtil.formatSize(filesize);
        str += totalsize;
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(app.getResources().getColor(R.color.recommend_file_length));
        builder.setSpan(redSpan, firstLength, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        markView.setText(builder);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_skip:
            eventCenter.post(EventType.POP_PAGE, null, 3);
            closeRecommend();
            break;
        case R.id.btn_download:
            // The stat event below is counted whether or not a download started, using the current
            // checked count and the size left in selectedSize.
            if (adapter.getCheckedCount() > 0)
            {
                // The task is queued on the background executor before the page is popped and the
                // saved array removed. It reads its items from this dialog's adapter.
                BackgroundExecutor.execute(new SelectedGamesTask(this));
                eventCenter.post(EventType.POP_PAGE, null, 3);
                closeRecommend();
            }
            else
            {
                app.showToast("没有选择游戏", null, 0, 0);
            }
            EventStatReporter.getInstance().count(
                    "btn_alldown`yjanck`" + (adapter.getCheckedCount()) + "_"
                            + JsonUtil.formatSizeTrim(selectedSize) + "`"
                            + NetworkMonitor.getNetworkType().getName());
            break;
        }

    }

    private void closeRecommend()
    {
        // Removing the saved array means a later RecommendDialog finds nothing to show until the
        // array is stored again.
        app.getPrefs().edit().remove("recommend_jsonarray_data").commit();
        eventCenter.post(EventType.RECOMMEND_PAGE_IS_CLOSE, null, 3);
    }

    @Override
    public boolean onBackPressed()
    {
        // 跳过
        closeRecommend();
        return false;
    }

    /**
     * Reshapes one flat item into gameInfo holding key, base and pkg, where pkg holds apk and,
     * when present, data. key repeats gameId, pkgName, versionCode and pkgId. Each data entry
     * takes id, downUrl, datapkgInstallPath and fileSize from the raw package objects kept in
     * dataPkgsField.
     */
    JSONObject buildGameInfo(JSONObject jo)
    {
        JSONObject result = new JSONObject();
        JSONObject gameInfo = new JSONObject();
        JSONObject key = new JSONObject();
        JSONObject base = new JSONObject();
        JSONObject pkg = new JSONObject();
        JSONObject apk = new JSONObject();
        try
        {
            gameInfo.put("key", key);
            gameInfo.put("base", base);
            gameInfo.put("pkg", pkg);
            pkg.put("apk", apk);

            int gameId = jo.getInt("gameId");
            key.put("gameId", gameId);
            base.put("gameId", gameId);

            base.put("gameName", jo.getString("gameName"));
            base.put("gameIcon", jo.getString("gameIcon"));
            base.put("isSimple", jo.getBoolean("isSimple"));
            base.put("category", jo.getString("category"));

            String pkgName = jo.getString("pkgName");
            key.put("pkgName", pkgName);
            apk.put("pkgName", pkgName);

            apk.put("versionName", jo.getString("versionName"));

            int versionCode = jo.getInt("versionCode");
            apk.put("versionCode", versionCode);
            key.put("versionCode", versionCode);

            apk.put("downloadUrl", jo.getString("downloadUrl"));
            apk.put("fileSize", jo.getLong("fileSize"));
            int pkgId = jo.getInt("pkgId");
            apk.put("pkgId", pkgId);
            key.put("pkgId", pkgId);
            // pkg gets a data array only when the item has dataPkgsField; otherwise pkg holds just
            // apk.
            if (jo.has("dataPkgsField"))
            {
                JSONArray dataPkgs = jo.getJSONArray("dataPkgsField");
                int count = dataPkgs != null ? dataPkgs.length() : 0;
                JSONArray dataArr = new JSONArray();
                pkg.put("data", dataArr);
                for (int i = 0; i < count; i++)
                {
                    JSONObject object = dataPkgs.getJSONObject(i);
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("pkgId", object.getInt("id"));
                    dataObject.put("downloadUrl", object.getString("downUrl"));
                    dataObject.put("extractPath", object.getString("datapkgInstallPath"));
                    dataObject.put("fileSize", object.getLong("fileSize"));
                    dataArr.put(dataObject);
                }
            }
            // gameInfo is attached last, so any missing field returns an empty result object with
            // no gameInfo key, which SelectedGamesTask still adds to its list.
            result.put("gameInfo", gameInfo);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

}
