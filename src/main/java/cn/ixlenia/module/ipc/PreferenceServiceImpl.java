/*
 * Binder implementation of PreferenceService that BackProcMessenger returns from onBind, so every
 * call runs against the background process's application object. Preference calls go to that
 * application's SharedPreferences, cache calls go to its cache, and the two installed-game calls
 * go to its installed-game store. The foreground reaches this object through
 * MessengerClient.getRemoteService once ClientServiceConnection has attached.
 */
package cn.ixlenia.module.ipc;

import android.annotation.TargetApi;
import android.os.Build;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.flex.FlexParams;

import java.util.Map;

/**
 * AIDL PreferenceServiceImpl
 */
public class PreferenceServiceImpl extends BackProcProxyStub {

    @Override
    public Map getAllInstalledGames() {
        return NineGameClientApplication.getInstance().getInstalledGameStore().getAll();
    }

    @Override
    public InstalledGameInfo getInstalledGame(String pkgName) {
        return NineGameClientApplication.getInstance().getInstalledGameStore().get(pkgName);
    }

    /**
     * Each put opens its own Editor and commits only that one key, so successive puts are separate
     * writes to storage.
     */
    @Override
    public void putString(String key, String value) {
        NineGameClientApplication.getInstance().getPreferences().edit().putString(key, value).commit();
    }

    @Override
    public String getString(String key, String value) {
        return NineGameClientApplication.getInstance().getPreferences().getString(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        NineGameClientApplication.getInstance().getPreferences().edit().putInt(key, value).commit();
    }

    @Override
    public int getInt(String key, int value) {
        return NineGameClientApplication.getInstance().getPreferences().getInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        NineGameClientApplication.getInstance().getPreferences().edit().putLong(key, value).commit();
    }

    @Override
    public long getLong(String key, long value) {
        return NineGameClientApplication.getInstance().getPreferences().getLong(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        NineGameClientApplication.getInstance().getPreferences().edit().putBoolean(key, value).commit();
    }

    @Override
    public boolean getBoolean(String key, boolean value) {
        return NineGameClientApplication.getInstance().getPreferences().getBoolean(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        NineGameClientApplication.getInstance().getPreferences().edit().putFloat(key, value).commit();
    }

    @Override
    public float getFloat(String key, float value) {
        return NineGameClientApplication.getInstance().getPreferences().getFloat(key, value);
    }

    /**
     * Opens a fresh Editor, so it carries none of the puts, which have each committed already.
     * Below GINGERBREAD it commits instead, because Editor.apply only exists from that level.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void applyChanges() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            NineGameClientApplication.getInstance().getPreferences().edit().commit();
        } else {
            NineGameClientApplication.getInstance().getPreferences().edit().apply();
        }
    }

    @Override
    public void clearAll() {
        // Clears only these SharedPreferences, through a synchronous commit.
        NineGameClientApplication.getInstance().getPreferences().edit().clear().commit();
    }

    @Override
    public boolean commitChanges() {
        // Returns the result of Editor.commit on a new editor, which is true when the write to
        // storage succeeds.
        return NineGameClientApplication.getInstance().getPreferences().edit().commit();
    }

    @Override
    public void removePreference(String key) {
        NineGameClientApplication.getInstance().getPreferences().edit().remove(key).commit();
    }

    @Override
    public String convertString(String input) {
        return FlexParams.get(input);
    }

    /**
     * The cache methods go through getCache() rather than getPreferences(). The overload of get
     * that runs follows the type of the default passed: int here, String and boolean below.
     */
    @Override
    public void putCacheInt(String key , int value) {
        NineGameClientApplication.getInstance().getCache().put(key, value);
    }
    @Override
    public int getCacheInt(String key , int defaultValue) {
        return NineGameClientApplication.getInstance().getCache().get(key, defaultValue);
    }

    @Override
    public void putCacheString(String key , String value) {
        NineGameClientApplication.getInstance().getCache().put(key, value);
    }
    @Override
    public String getCacheString(String key , String  defaultValue) {
        return NineGameClientApplication.getInstance().getCache().get(key, defaultValue);
    }
    @Override
    public boolean getCacheBoolean(String key , boolean  defaultValue) {
        return NineGameClientApplication.getInstance().getCache().get(key, defaultValue);
    }

    @Override
    public void putCacheBoolean(String key, boolean value) {
        NineGameClientApplication.getInstance().getCache().put(key, value);

    }
}
