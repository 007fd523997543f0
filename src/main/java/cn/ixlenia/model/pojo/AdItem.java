package cn.ixlenia.model.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture or text ad of the home page (focus images, headlines). JSON keys: adId, url,
 * imageUrl, gameId, label, article {title}, commentCount, date, time.
 */
public class AdItem {

    public static class Article {
        public String title;
    }

    public String adId;
    public String url;
    public String imageUrl;
    public int gameId;
    public String label;
    public Article article = new Article();
    public int commentCount;
    public String date;
    public String time;
    public AdStatData adStat;

    /**
     * Entries that are not objects are skipped; a null array gives an empty list.
     */
    public static List parseList(JSONArray array) {
        List<AdItem> list = new ArrayList<AdItem>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            AdItem item = new AdItem();
            item.adId = json.optString("adId", null);
            item.url = json.optString("url", null);
            item.imageUrl = json.optString("imageUrl", null);
            item.gameId = json.optInt("gameId", 0);
            item.label = json.optString("label", null);
            JSONObject article = json.optJSONObject("article");
            if (article != null) {
                item.article.title = article.optString("title", null);
            }
            item.commentCount = json.optInt("commentCount", 0);
            item.date = json.optString("date", null);
            item.time = json.optString("time", null);
            list.add(item);
        }
        return list;
    }

    /**
     * Gives each item its stat data (position = index + 1 in the list) and returns them in order.
     */
    public static List toStatList(String adpId, List items, String page) {
        List<AdStatData> stats = new ArrayList<AdStatData>();
        if (items == null) {
            return stats;
        }
        for (int i = 0; i < items.size(); i++) {
            AdItem item = (AdItem) items.get(i);
            item.adStat = new AdStatData(adpId, item.adId, item.gameId, i + 1, page);
            stats.add(item.adStat);
        }
        return stats;
    }
}
