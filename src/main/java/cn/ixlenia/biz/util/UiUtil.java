/*
 * Drives the home panels' shared widgets: setLoading and showError switch one cover view between
 * its spinner and its error notice, setupHeader fills a panel header, getStateText and
 * createDefaultItems give the text and placeholder rows a panel shows, and openPage packs a game's
 * id, name and stat info into JSON for BusinessUtil.switchToPage. The cover's children are looked
 * up by id on every call, so the cover must be inflated from a layout holding loadingView,
 * llNetWorkUnavailableNotice and net_err_text.
 */
package cn.ixlenia.biz.util;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.ixlenia.R;
import cn.ixlenia.biz.download.adapter.RecommendItem;
import cn.ixlenia.model.pojo.AdGameData;
import cn.ixlenia.model.pojo.AdStatData;

/**
 * Small view helpers of the home panels: the loading/error cover (layout main_loading_view), the
 * panel header (tvTitle, tvMore), placeholders and opening a page with its stat info.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /** Shows the cover with its spinner (loading) or hides the cover. */
    public static void setLoading(View cover, boolean loading) {
        cover.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Hiding needs no child changes: the whole cover goes, and the next call that shows it
        // picks its visible child again.
        if (loading) {
            cover.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
            cover.findViewById(R.id.llNetWorkUnavailableNotice).setVisibility(View.GONE);
        }
    }

    /** Shows the cover's error notice; a tap on it goes to listener (to retry). */
    public static void showError(View cover, boolean offline, View.OnClickListener listener) {
        cover.setVisibility(View.VISIBLE);
        cover.findViewById(R.id.loadingView).setVisibility(View.GONE);
        View notice = cover.findViewById(R.id.llNetWorkUnavailableNotice);
        notice.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so only the latest retry action fires.
        notice.setOnClickListener(listener);
        ((TextView) cover.findViewById(R.id.net_err_text))
                .setText(offline ? R.string.main_network_error : R.string.net_load_failed);
    }

    /** Sets a panel header's title and, when moreText is given, its "more" link. */
    public static void setupHeader(View header, String title, Object icon, String moreText,
                                   View.OnClickListener listener) {
        ((TextView) header.findViewById(R.id.tvTitle)).setText(title);
        TextView more = (TextView) header.findViewById(R.id.tvMore);
        // A null moreText hides the link; a view set to GONE takes no taps, so its old listener
        // cannot fire.
        if (moreText != null) {
            more.setText(moreText);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(listener);
        } else {
            more.setVisibility(View.GONE);
        }
    }

    /** The state line of an expected game: online, else its ad title, else "coming soon". */
    public static String getStateText(AdGameData data) {
        // Status 0 wins over any ad title; any other status shows the ad title when it is
        // non-empty, else the fallback text.
        if (data.onlineStatus == 0) {
            return "已上线";
        }
        return data.adInfo != null && data.adInfo.title != null && data.adInfo.title.length() > 0
                ? data.adInfo.title : "即将上线";
    }

    /** count placeholder items (no record), shown until the data arrives. */
    public static List createDefaultItems(int count) {
        List<RecommendItem> items = new ArrayList<RecommendItem>();
        for (int i = 0; i < count; i++) {
            items.add(new RecommendItem(null));
        }
        return items;
    }

    /** Opens a page of the given type for a game, passing where it was opened from (stat info). */
    public static void openPage(String pageType, int gameId, String gameName, String from, String position,
                                AdStatData adStat) {
        JSONObject params = new JSONObject();
        try {
            params.put("gameId", gameId);
            if (gameName != null) {
                // The name is URI-encoded before it goes in, so the page receives it
                // percent-encoded; a null name leaves the key out.
                params.put("name", Uri.encode(gameName));
            }
            params.put("from", from);
            params.put("position", position);
            // Without stat data the adpId and adId keys are left out entirely.
            if (adStat != null) {
                params.put("adpId", adStat.adpId);
                params.put("adId", adStat.adId);
            }
        } catch (JSONException ignored) {
        }
        BusinessUtil.switchToPage(pageType, params, null);
    }
}
