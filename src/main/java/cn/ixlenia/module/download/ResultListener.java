/*
 * Callback pair called synchronously from downloadGames, once per game, on the caller's thread.
 */
package cn.ixlenia.module.download;

import org.json.JSONObject;

/** Told, per game, whether PageNavigator.downloadGames could hand its download on. */
public interface ResultListener {
    void onSuccess(JSONObject data);

    void onFailure(JSONObject data);
}
