/*
 * An adapter of rows for downloadable games. getView fills each row from the item's DownloadRecord
 * and wires up its button. getButtonText and onButtonClick read the same record status, so a label
 * always matches its action, and a status with no case of its own means a fresh download through
 * startDownload. The stat page, position and index set by setStatInfo are reported only when such
 * a download starts.
 */
package cn.ixlenia.biz.download.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.ui.RecyclingImageView;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.download.PageNavigator;
import cn.ixlenia.module.image.ImageLoader;
import cn.ixlenia.module.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows of downloadable games (RecommendItem): icon, name, title and a button whose label and
 * action follow the record's status (download, pause, continue, install, open). Items that are not
 * RecommendItems, such as the placeholders shown before the data comes, show as empty rows.
 */
public class RecommendAdapter extends BaseAdapter {

    /**
     * In the default mode the line under the name shows the file size.
     */
    public static final int DISPLAY_MODE_NORMAL = 0;
    /** Shows the item's title under the name instead of its size. */
    public static final int DISPLAY_MODE_RECOMMEND = 1;

    /**
     * Never null: a null list passed in is replaced by an empty one, so getCount returns 0.
     */
    private final List items;
    private final LayoutInflater inflater;
    private final Context context;
    private int displayMode = DISPLAY_MODE_NORMAL;
    private String statPage;
    private String statPosition;
    private int statIndex;

    public RecommendAdapter(List items, LayoutInflater inflater, Context context) {
        this.items = items != null ? items : new ArrayList();
        this.inflater = inflater;
        this.context = context;
    }

    /**
     * Read in getView, so rows already drawn keep their old line until they are bound again.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    /** Stat page, position and the index reported for a click on the button. */
    public void setStatInfo(String page, String position, int index) {
        statPage = page;
        statPosition = position;
        statIndex = index;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw element, which may be a placeholder rather than a RecommendItem.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row and not the game when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; every field below is set again, so nothing from the
        // previous item stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recommend_list_item, parent, false);
        }
        RecyclingImageView icon = (RecyclingImageView) convertView.findViewById(R.id.ivAppIcon);
        TextView name = (TextView) convertView.findViewById(R.id.tvAppName);
        TextView desc = (TextView) convertView.findViewById(R.id.tvAppDesc);
        Button button = (Button) convertView.findViewById(R.id.btnItemButton);
        Object obj = items.get(position);
        // A placeholder, or an item without a record, gets the default icon, empty texts and an
        // invisible button; invisible keeps the row's height while hiding the action.
        if (!(obj instanceof RecommendItem) || ((RecommendItem) obj).record == null) {
            icon.setImageResource(R.drawable.default_icon_9u);
            name.setText("");
            desc.setText("");
            button.setVisibility(View.INVISIBLE);
            return convertView;
        }
        final RecommendItem item = (RecommendItem) obj;
        final DownloadRecord record = item.record;
        ImageLoader.display(icon, record.iconUrl, R.drawable.default_icon_9u);
        name.setText(record.gameName);
        // In recommend mode a null title falls back to the size.
        if (displayMode == DISPLAY_MODE_RECOMMEND && item.title != null) {
            desc.setText(item.title);
        } else {
            desc.setText(JsonUtil.formatSize(record.fileLength));
        }
        button.setVisibility(View.VISIBLE);
        button.setText(getButtonText(record));
        // Each bind sets a new listener that ties the button to this position's item, replacing
        // the one a recycled row had.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(item);
            }
        });
        return convertView;
    }

    /** The button's label for a status: see DownloadRecord. */
    static int getButtonText(DownloadRecord record) {
        // Statuses 0 and 1 both show pause, 2 shows continue, and any status not listed shows
        // download.
        switch (record.status) {
            case 0:
            case 1:
                return R.string.recommend_btn_pause;
            case 2:
                return R.string.recommend_btn_continue;
            case 3:
                return R.string.recommend_btn_install;
            case 5:
                return R.string.recommend_btn_open;
            case 4:
                return R.string.recommend_btn_retry;
            default:
                return R.string.recommend_btn_download;
        }
    }

    void onButtonClick(RecommendItem item) {
        DownloadRecord record = item.record;
        // Status 4 has no case here, so a retry goes through default and starts the download
        // afresh, which matches its retry label.
        switch (record.status) {
            case 0:
            case 1:
                PageNavigator.pauseDownload(record.gameId, record.pkgName, true);
                break;
            case 2:
                PageNavigator.resumeDownload(record.gameId, record.pkgName);
                break;
            case 3:
                // With no file path recorded, an install click does nothing.
                if (record.filePath != null) {
                    NineGameClientApplication.getInstance().getDownloadManager().installPackage(record.filePath);
                }
                break;
            case 5:
                NineGameClientJSBridge.startupApp(context, record.pkgName);
                break;
            default:
                startDownload(item);
                break;
        }
    }

    /** Starts the item's download: its download JSON, in the game-info form PageNavigator reads. */
    private void startDownload(RecommendItem item) {
        try {
            // downloadInfo may be a JSONObject or its text; a null becomes the text "null", which
            // fails to parse, so the exception is logged and nothing starts.
            JSONObject info = item.downloadInfo instanceof JSONObject ? (JSONObject) item.downloadInfo
                    : new JSONObject(String.valueOf(item.downloadInfo));
            // The game id and name come from the record, while the icon and package fields come
            // from downloadInfo; through the opt getters, a missing key becomes an empty string or
            // 0.
            JSONObject game = new JSONObject().put("id", item.record.gameId).put("name", item.record.gameName)
                    .put("logourl", info.optString("iconUrl"));
            JSONObject gpkg = new JSONObject().put("packageName", info.optString("packageName"))
                    .put("versionName", info.optString("versionName")).put("versionCode", info.optInt("versionCode"))
                    .put("downUrl", info.optString("downloadUrl")).put("fileSize", info.optLong("fileSize"));
            List<JSONObject> list = new ArrayList<JSONObject>();
            list.add(new JSONObject().put("gameInfo",
                    NineGameClientJSBridge.convertGameInfo(new JSONObject().put("game", game).put("gpkg", gpkg))));
            PageNavigator.downloadGames(list, null);
            // The stat is sent only after downloadGames has returned without throwing.
            StatHelper.stat(null, statPage, statPosition,
                    String.valueOf(item.record.gameId), null, String.valueOf(statIndex));
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
