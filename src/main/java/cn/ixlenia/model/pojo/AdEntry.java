/*
 * Shared base for the home page ad types. readList turns a JSON array into ads through a per-type
 * Reader. toStatList then numbers the ads of one slot and gives each its AdStatData through
 * setStat, so parsing comes before stat data.
 */
package cn.ixlenia.model.pojo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the home page's ads (AdItem, AdGameData) share: the ad's id, the game it points at, and
 * the stat data each ad of a slot is given for its place there.
 */
public abstract class AdEntry {

    /** Makes one ad of its JSON object. */
    interface Reader<T> {
        T read(JSONObject json);
    }

    public String adId;
    public int gameId;

    /** Keeps the stat data made for the ad by toStatList. */
    abstract void setStat(AdStatData stat);

    /**
     * The ads of the array, each made by reader. Entries that are not objects are skipped; a null
     * array gives an empty list.
     */
    static <T> List<T> readList(JSONArray array, Reader<T> reader) {
        List<T> list = new ArrayList<T>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for a number, a string or a JSON null at that index,
            // which is how non-objects are skipped.
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(reader.read(json));
            }
        }
        return list;
    }

    /**
     * Gives each ad its stat data (position = index + 1 in the list) and returns them in order.
     */
    public static List toStatList(String adpId, List ads, String page) {
        List<AdStatData> stats = new ArrayList<AdStatData>();
        // A null list gives an empty result, and no ad receives stat data.
        if (ads == null) {
            return stats;
        }
        // Each element is cast to AdEntry, so anything else in the raw list throws
        // ClassCastException. Example: three ads on page "home" get positions 1, 2 and 3.
        for (int i = 0; i < ads.size(); i++) {
            AdEntry ad = (AdEntry) ads.get(i);
            AdStatData stat = new AdStatData(adpId, ad.adId, ad.gameId, i + 1, page);
            ad.setStat(stat);
            stats.add(stat);
        }
        return stats;
    }
}
