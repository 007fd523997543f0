/*
 * Turns a JSON array of home-page ads into a list of AdItem objects. readList calls the anonymous
 * Reader once per object, and the Reader hands it to fromJson. The adStat field is filled later,
 * and only through setStat.
 */
package cn.ixlenia.model.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A picture or text ad of the home page (focus images, headlines). JSON keys: adId, url,
 * imageUrl, gameId, label, article {title}, commentCount, date, time.
 */
public class AdItem extends AdEntry {

    public static class Article {
        public String title;
    }

    public String url;
    public String imageUrl;
    public String label;
    /**
     * Created with the item, so fromJson can set article.title without a null check. When the JSON
     * has no article object, this stays non-null and its title stays null.
     */
    public Article article = new Article();
    public int commentCount;
    public String date;
    public String time;
    public AdStatData adStat;

    /**
     * Entries that are not objects are skipped; a null array gives an empty list.
     */
    public static List parseList(JSONArray array) {
        return readList(array, new Reader<AdItem>() {
            @Override
            public AdItem read(JSONObject json) {
                return fromJson(json);
            }
        });
    }

    /**
     * Missing keys give null for the strings and 0 for gameId and commentCount. adStat is not read
     * from JSON and stays null here.
     */
    private static AdItem fromJson(JSONObject json) {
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
        return item;
    }

    @Override
    void setStat(AdStatData stat) {
        adStat = stat;
    }
}
