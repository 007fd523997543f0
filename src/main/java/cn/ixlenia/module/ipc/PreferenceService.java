package cn.ixlenia.module.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import cn.ixlenia.model.pojo.InstalledGameInfo;

import java.util.Map;

/**
 * AIDL PreferenceService
 */
public interface PreferenceService extends IInterface {

    /**
     * get installedGames
     */
    public Map getAllInstalledGames() throws RemoteException;

    /**
     * get one installed game
     */
    public InstalledGameInfo getInstalledGame(String pkgName) throws RemoteException;


    /**
     * The put and get methods mirror SharedPreferences. The second argument is the value to store
     * for a put and the default for a get. Puts commit in the background process before returning.
     */
    void putString(String s, String s2) throws RemoteException;

    String getString(String s, String s2) throws RemoteException;


    void putInt(String s, int i) throws RemoteException;

    int getInt(String s, int i) throws RemoteException;

    void putLong(String s, long l) throws RemoteException;

    long getLong(String s, long l) throws RemoteException;

    void putBoolean(String s, boolean b) throws RemoteException;

    boolean getBoolean(String s, boolean b) throws RemoteException;

    void putFloat(String s, float f) throws RemoteException;

    float getFloat(String s, float f) throws RemoteException;

    /**
     * applyChanges and commitChanges flush the background process's preferences. commitChanges
     * reports whether the write succeeded.
     */
    void applyChanges() throws RemoteException;

    void removePreference(String s) throws RemoteException;

    /**
     * The input is mapped through FlexParams in the background process.
     */
    String convertString(String s) throws RemoteException;

    void clearAll() throws RemoteException;


    /**
     * The cache methods use the application cache, not the preferences. On reads the second
     * argument is the default.
     */
    void putCacheInt(String key , int value) throws RemoteException;
    int getCacheInt(String key , int defaultValue) throws RemoteException;

    void putCacheString(String key , String value) throws RemoteException;
    String getCacheString(String key , String defaultValue) throws RemoteException;

    void putCacheBoolean(String key, boolean value) throws RemoteException;
    boolean getCacheBoolean(String key , boolean defaultValue) throws RemoteException;

    boolean commitChanges() throws RemoteException;
}
