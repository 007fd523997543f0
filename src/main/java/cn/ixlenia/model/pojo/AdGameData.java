/*
 * Parses home page game ads from JSON. parseList hands each array object to fromJson, which reads
 * the ad's own fields and then the download fields, either from downloadInfo or from the ad
 * itself. setStat keeps the stat data that toStatList assigns, and getNumText formats expectCount
 * for display.
 */
package cn.ixlenia.model.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A game ad of the home page (daily recommendation, new games to expect). JSON keys: adId,
 * gameId, gameName, adTitle, adInfo {title}, onlineStatus (0 online), expectCount and the
 * download fields packageName, downloadUrl, fileSize, iconUrl, versionCode, versionName,
 * checksum, channelId, read from the object "downloadInfo" when it is there, else from the ad.
 */
public class AdGameData extends AdEntry {

    public static class AdInfo {
        public String title;
    }

    public String gameName;
    public String packageName;
    public String downloadUrl;
    public long fileSize;
    public String iconUrl;
    public int versionCode;
    public String versionName;
    public String checksum;
    public String channelId;
    public JSONObject downloadInfo;
    public String adTitle;
    /**
     * Created with the ad, so adInfo is never null. Its title stays null when the JSON has no
     * adInfo object.
     */
    public AdInfo adInfo = new AdInfo();
    public int onlineStatus;
    public int expectCount;
    public AdStatData statData;

    public static List parseList(JSONArray array) {
        return readList(array, new Reader<AdGameData>() {
            @Override
            public AdGameData read(JSONObject json) {
                return fromJson(json);
            }
        });
    }

    private static AdGameData fromJson(JSONObject json) {
        AdGameData data = new AdGameData();
        data.adId = json.optString("adId", null);
        data.gameId = json.optInt("gameId", 0);
        data.gameName = json.optString("gameName", null);
        data.adTitle = json.optString("adTitle", null);
        JSONObject adInfo = json.optJSONObject("adInfo");
        if (adInfo != null) {
            data.adInfo.title = adInfo.optString("title", null);
        }
        data.onlineStatus = json.optInt("onlineStatus", 0);
        data.expectCount = json.optInt("expectCount", 0);
        data.downloadInfo = json.optJSONObject("downloadInfo");
        // When downloadInfo is present, the download fields come only from it, and a packageName
        // at the ad's top level is ignored.
        JSONObject pkg = data.downloadInfo != null ? data.downloadInfo : json;
        data.packageName = pkg.optString("packageName", null);
        data.downloadUrl = pkg.optString("downloadUrl", null);
        data.fileSize = pkg.optLong("fileSize", 0L);
        // Only iconUrl falls back: when downloadInfo lacks it, the ad's own iconUrl is used.
        // Without downloadInfo, both lookups read the same object.
        data.iconUrl = pkg.optString("iconUrl", json.optString("iconUrl", null));
        data.versionCode = pkg.optInt("versionCode", 0);
        data.versionName = pkg.optString("versionName", null);
        data.checksum = pkg.optString("checksum", null);
        data.channelId = pkg.optString("channelId", null);
        return data;
    }

    @Override
    void setStat(AdStatData stat) {
        statData = stat;
    }

    /**
     * How many players expect the game: "8765人期待", or from 10000 on "1.2万人期待".
     */
    public static String getNumText(AdGameData data) {
        int n = data.expectCount;
        // Example: 12345 gives 1.2345, printed with one decimal as "1.2万人期待". Exactly 10000 gives
        // "1.0万人期待", and 9999 stays "9999人期待".
        if (n >= 10000) {
            return String.format("%.1f万人期待", n / 10000.0);
        }
        return n + "人期待";
    }
}
