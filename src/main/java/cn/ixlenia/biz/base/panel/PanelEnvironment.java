/*
 * Reads and writes the main screen's persisted state in the application's shared preferences, each
 * value a JSON string or a tab name. Game infos sit in one static GameInfoStore shared by every
 * PanelEnvironment, read once and cached until reload; clicked infos are read fresh on every call.
 */
package cn.ixlenia.biz.base.panel;

import android.content.SharedPreferences;

import org.json.JSONObject;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * What the main-screen tabs keep between runs: the game infos stored by InstalledGameManager
 * ({@code pref_game_info}), the infos the user has seen ({@code pref_clicked_game_info}) and the
 * tab last shown ({@code pref_current_tab}).
 */
public class PanelEnvironment {

    /** The stored game infos, read again on {@link #reload()}. */
    public static class GameInfoStore {
        private JSONObject gameInfos;

        public synchronized JSONObject getGameInfos() {
            // Lazy first read; later calls return the same cached object until reload replaces it.
            if (gameInfos == null) {
                reload();
            }
            return gameInfos;
        }

        public synchronized void reload() {
            gameInfos = read("pref_game_info");
        }
    }

    private static final GameInfoStore GAME_INFO_STORE = new GameInfoStore();

    static SharedPreferences prefs() {
        return NineGameClientApplication.getInstance().getPreferences();
    }

    static JSONObject read(String key) {
        try {
            // A missing key yields "{}" and so an empty object; unparsable JSON also gives an
            // empty object, so callers never get null.
            return new JSONObject(prefs().getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public GameInfoStore getGameInfoStore() {
        return GAME_INFO_STORE;
    }

    public JSONObject getClickedInfos() {
        return read("pref_clicked_game_info");
    }

    public void saveClickedInfos(JSONObject clickedInfos) {
        // Replaces the whole stored object; commit writes synchronously before returning.
        prefs().edit().putString("pref_clicked_game_info", clickedInfos.toString()).commit();
    }

    public void saveCurrentTab(String tabName) {
        prefs().edit().putString("pref_current_tab", tabName).commit();
    }

    public void resetCurrentTab() {
        prefs().edit().remove("pref_current_tab").commit();
    }
}
