/*
 * Records where one ad was shown. report turns a show or click into one event string and counts it
 * through EventStatReporter.
 */
package cn.ixlenia.model.pojo;

import cn.ixlenia.biz.stat.EventStatReporter;

/**
 * Where an ad was shown: the ad slot (adpId), the ad's id, the game it points at, its 1-based
 * position in the slot and the page holding the slot. Views bound to it report shows and clicks.
 */
public class AdStatData {

    public String adpId;
    public String adId;
    public int gameId;
    public int position;
    public String page;

    public AdStatData(String adpId, String adId, int gameId, int position, String page) {
        this.adpId = adpId;
        this.adId = adId;
        this.gameId = gameId;
        this.position = position;
        this.page = page;
    }

    /**
     * Counts an ad event ("ad_show", "ad_click") as action`adpId`adId`position`page. A null stat
     * reports nothing.
     */
    public static void report(AdStatData stat, String action) {
        if (stat == null) {
            return;
        }
        // Fields are joined by backticks in a fixed order. For example, action ad_click, adpId a1,
        // adId 7, position 2 and page home give ad_click`a1`7`2`home. gameId is left out of the
        // string, and a null field appears as the text null.
        EventStatReporter.getInstance().count(action + "`" + stat.adpId + "`" + stat.adId + "`"
                + stat.position + "`" + stat.page);
    }

    @Override
    public String toString() {
        return "AdStatData[adpId=" + adpId + ", adId=" + adId + ", gameId=" + gameId
                + ", position=" + position + ", page=" + page + "]";
    }
}
