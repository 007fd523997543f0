/*
 * Carries each PreferenceService call across processes as a numbered Binder transaction. The Proxy
 * writes the interface token, then the key and any value into a Parcel; onTransact reads them back
 * in the same order, calls the implementing method and writes a reply that begins with the
 * exception header, followed by the result. Transaction numbers, argument order and per-type
 * encoding form the contract between the two ends, so a change has to be made to the stub and the
 * Proxy together. Booleans travel as ints, and a nullable object is preceded by a presence flag.
 */
package cn.ixlenia.module.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.ixlenia.model.pojo.InstalledGameInfo;

import java.util.Map;

/**
 * AIDL-style Binder for PreferenceService. The background process returns a subclass of this
 * stub (PreferenceServiceImpl) from BackProcMessenger.onBind; the UI process wraps the binder it
 * receives with asInterface, which gives a Proxy that marshals each call across processes, or
 * the stub itself when both ends are in one process.
 */
public abstract class BackProcProxyStub extends Binder implements PreferenceService {

    /**
     * Written first into every request and checked by enforceInterface, and also the name under
     * which attachInterface registers the stub for queryLocalInterface; both processes must use
     * the same string.
     */
    private static final String DESCRIPTOR = "cn.ixlenia.module.ipc.PreferenceService";

    /**
     * The codes run without gaps from FIRST_CALL_TRANSACTION, and onTransact relies on that: every
     * code from getAllInstalledGames through commitChanges is treated as this interface's call.
     * Inserting a number in the middle would shift every later method, so both ends must agree on
     * the full list.
     */
    static final int TRANSACTION_getAllInstalledGames = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getInstalledGame = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_putString = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_putInt = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_getInt = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_putLong = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_getLong = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_putBoolean = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getBoolean = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_putFloat = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_getFloat = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_applyChanges = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_removePreference = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_convertString = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_clearAll = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_putCacheInt = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_getCacheInt = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_putCacheString = IBinder.FIRST_CALL_TRANSACTION + 18;
    static final int TRANSACTION_getCacheString = IBinder.FIRST_CALL_TRANSACTION + 19;
    static final int TRANSACTION_putCacheBoolean = IBinder.FIRST_CALL_TRANSACTION + 20;
    static final int TRANSACTION_getCacheBoolean = IBinder.FIRST_CALL_TRANSACTION + 21;
    /**
     * Highest code; the range check in onTransact and its default branch both depend on it being
     * last.
     */
    static final int TRANSACTION_commitChanges = IBinder.FIRST_CALL_TRANSACTION + 22;

    /**
     * Registers this object under the descriptor so that queryLocalInterface in the same process
     * returns it instead of a Proxy.
     */
    public BackProcProxyStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static PreferenceService asInterface(IBinder obj) {
        // A null binder yields null, not a proxy, so callers must check the result.
        if (obj == null) {
            return null;
        }
        // A binder from this process gives back the stub itself, so calls run directly without
        // parceling; only a foreign binder is wrapped in a Proxy.
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof PreferenceService) {
            return (PreferenceService) local;
        }
        return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Binder's descriptor query, answered with the token and without reading data or enforcing
        // an interface.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        // Codes outside this interface, such as Binder's own system transactions, go to the
        // default handler before any interface token is read.
        if (code < TRANSACTION_getAllInstalledGames || code > TRANSACTION_commitChanges) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws when the request does not start with this descriptor's token, so a parcel meant
        // for another interface is rejected before anything is read from it.
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case TRANSACTION_getAllInstalledGames:
                // Raw Map written with writeMap and read by the Proxy with readHashMap; its keys
                // and values must be types a Parcel can write.
                Map games = getAllInstalledGames();
                reply.writeNoException();
                reply.writeMap(games);
                return true;
            case TRANSACTION_getInstalledGame:
                InstalledGameInfo game = getInstalledGame(data.readString());
                reply.writeNoException();
                // Presence flag: 1 followed by the game's own parcel fields, or a lone 0 for null;
                // the Proxy reads the flag before deciding to use CREATOR.
                if (game != null) {
                    reply.writeInt(1);
                    game.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case TRANSACTION_putString:
                // Arguments are read in the order the Proxy wrote them, key then value; Java
                // evaluates the two readString calls left to right, which keeps them paired.
                putString(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_getString:
                // The string reply is whatever the method returned, null included, and the Proxy
                // reads it back with readString.
                String s = getString(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(s);
                return true;
            case TRANSACTION_putInt:
                putInt(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_getInt:
                int i = getInt(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(i);
                return true;
            case TRANSACTION_putLong:
                putLong(data.readString(), data.readLong());
                reply.writeNoException();
                return true;
            case TRANSACTION_getLong:
                long l = getLong(data.readString(), data.readLong());
                reply.writeNoException();
                reply.writeLong(l);
                return true;
            case TRANSACTION_putBoolean:
                // Booleans arrive as ints and any nonzero value means true; replies write them
                // back as exactly 1 or 0.
                putBoolean(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_getBoolean:
                boolean b = getBoolean(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(b ? 1 : 0);
                return true;
            case TRANSACTION_putFloat:
                putFloat(data.readString(), data.readFloat());
                reply.writeNoException();
                return true;
            case TRANSACTION_getFloat:
                float f = getFloat(data.readString(), data.readFloat());
                reply.writeNoException();
                reply.writeFloat(f);
                return true;
            case TRANSACTION_applyChanges:
                // Calls without arguments still carry the interface token, which enforceInterface
                // has already consumed, so nothing more is read here.
                applyChanges();
                reply.writeNoException();
                return true;
            case TRANSACTION_removePreference:
                removePreference(data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_convertString:
                String converted = convertString(data.readString());
                reply.writeNoException();
                reply.writeString(converted);
                return true;
            case TRANSACTION_clearAll:
                clearAll();
                reply.writeNoException();
                return true;
            case TRANSACTION_putCacheInt:
                putCacheInt(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_getCacheInt:
                int ci = getCacheInt(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(ci);
                return true;
            case TRANSACTION_putCacheString:
                putCacheString(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case TRANSACTION_getCacheString:
                String cs = getCacheString(data.readString(), data.readString());
                reply.writeNoException();
                reply.writeString(cs);
                return true;
            case TRANSACTION_putCacheBoolean:
                putCacheBoolean(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                return true;
            case TRANSACTION_getCacheBoolean:
                boolean cb = getCacheBoolean(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(cb ? 1 : 0);
                return true;
            // Once every other code in the range has its own case only commitChanges remains, so
            // the default branch serves it.
            default:
                boolean committed = commitChanges();
                reply.writeNoException();
                reply.writeInt(committed ? 1 : 0);
                return true;
        }
    }

    /** The UI process's side: writes each call into a Parcel and reads the reply. */
    private static class Proxy implements PreferenceService {
        /**
         * The other process's binder; every call goes through its transact method.
         */
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            // Returns the remote binder rather than this Proxy, so passing it on still reaches the
            // implementing object.
            return remote;
        }

        /** Sends one call and returns the reply positioned after the exception header. */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make the call synchronous: transact blocks until the other process has
                // written the reply.
                remote.transact(code, data, reply, 0);
                // Rethrows an exception the stub reported in the reply header, and otherwise moves
                // past the header so the caller's reads start at the result.
                reply.readException();
            } catch (RemoteException e) {
                reply.recycle();
                throw e;
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                // The request parcel is recycled on every path, so no helper may touch it after
                // call returns.
                data.recycle();
            }
            return reply;
        }

        /**
         * Builds every keyed request: the token first, then the key, matching the first readString
         * in onTransact; callers append the value after it.
         */
        private Parcel args(String key) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(key);
            return data;
        }

        private void callVoid(int code, Parcel data) throws RemoteException {
            // The reply holds only the exception header, so it is released at once.
            call(code, data).recycle();
        }

        private String callString(int code, Parcel data) throws RemoteException {
            Parcel reply = call(code, data);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        private int callInt(int code, Parcel data) throws RemoteException {
            Parcel reply = call(code, data);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public Map getAllInstalledGames() throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            Parcel reply = call(TRANSACTION_getAllInstalledGames, data);
            try {
                // The class loader is what readHashMap uses to rebuild Parcelable values of the
                // app's own classes.
                return reply.readHashMap(BackProcProxyStub.class.getClassLoader());
            } finally {
                reply.recycle();
            }
        }

        @Override
        public InstalledGameInfo getInstalledGame(String pkgName) throws RemoteException {
            Parcel reply = call(TRANSACTION_getInstalledGame, args(pkgName));
            try {
                // A 0 flag gives null and nothing more is read; 1 means the game's fields follow
                // for CREATOR to rebuild.
                return reply.readInt() != 0 ? InstalledGameInfo.CREATOR.createFromParcel(reply) : null;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void putString(String s, String s2) throws RemoteException {
            Parcel data = args(s);
            // The value follows the key, the order onTransact reads them back.
            data.writeString(s2);
            callVoid(TRANSACTION_putString, data);
        }

        @Override
        public String getString(String s, String s2) throws RemoteException {
            Parcel data = args(s);
            data.writeString(s2);
            return callString(TRANSACTION_getString, data);
        }

        @Override
        public void putInt(String s, int i) throws RemoteException {
            Parcel data = args(s);
            data.writeInt(i);
            callVoid(TRANSACTION_putInt, data);
        }

        @Override
        public int getInt(String s, int i) throws RemoteException {
            Parcel data = args(s);
            data.writeInt(i);
            return callInt(TRANSACTION_getInt, data);
        }

        @Override
        public void putLong(String s, long l) throws RemoteException {
            Parcel data = args(s);
            data.writeLong(l);
            callVoid(TRANSACTION_putLong, data);
        }

        @Override
        public long getLong(String s, long l) throws RemoteException {
            Parcel data = args(s);
            data.writeLong(l);
            // Longs and floats have no shared helper, so the reply is read and recycled inline.
            Parcel reply = call(TRANSACTION_getLong, data);
            try {
                return reply.readLong();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void putBoolean(String s, boolean b) throws RemoteException {
            Parcel data = args(s);
            data.writeInt(b ? 1 : 0);
            callVoid(TRANSACTION_putBoolean, data);
        }

        @Override
        public boolean getBoolean(String s, boolean b) throws RemoteException {
            Parcel data = args(s);
            data.writeInt(b ? 1 : 0);
            // Any nonzero reply counts as true, matching the stub's 1 or 0.
            return callInt(TRANSACTION_getBoolean, data) != 0;
        }

        @Override
        public void putFloat(String s, float f) throws RemoteException {
            Parcel data = args(s);
            data.writeFloat(f);
            callVoid(TRANSACTION_putFloat, data);
        }

        @Override
        public float getFloat(String s, float f) throws RemoteException {
            Parcel data = args(s);
            data.writeFloat(f);
            Parcel reply = call(TRANSACTION_getFloat, data);
            try {
                return reply.readFloat();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void applyChanges() throws RemoteException {
            // No key for this call, so only the token goes in and args is not used.
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            callVoid(TRANSACTION_applyChanges, data);
        }

        @Override
        public void removePreference(String s) throws RemoteException {
            callVoid(TRANSACTION_removePreference, args(s));
        }

        @Override
        public String convertString(String s) throws RemoteException {
            return callString(TRANSACTION_convertString, args(s));
        }

        @Override
        public void clearAll() throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            callVoid(TRANSACTION_clearAll, data);
        }

        @Override
        public void putCacheInt(String key, int value) throws RemoteException {
            Parcel data = args(key);
            data.writeInt(value);
            callVoid(TRANSACTION_putCacheInt, data);
        }

        @Override
        public int getCacheInt(String key, int defaultValue) throws RemoteException {
            Parcel data = args(key);
            data.writeInt(defaultValue);
            return callInt(TRANSACTION_getCacheInt, data);
        }

        @Override
        public void putCacheString(String key, String value) throws RemoteException {
            Parcel data = args(key);
            data.writeString(value);
            callVoid(TRANSACTION_putCacheString, data);
        }

        @Override
        public String getCacheString(String key, String defaultValue) throws RemoteException {
            Parcel data = args(key);
            data.writeString(defaultValue);
            return callString(TRANSACTION_getCacheString, data);
        }

        @Override
        public void putCacheBoolean(String key, boolean value) throws RemoteException {
            Parcel data = args(key);
            data.writeInt(value ? 1 : 0);
            callVoid(TRANSACTION_putCacheBoolean, data);
        }

        @Override
        public boolean getCacheBoolean(String key, boolean defaultValue) throws RemoteException {
            Parcel data = args(key);
            data.writeInt(defaultValue ? 1 : 0);
            return callInt(TRANSACTION_getCacheBoolean, data) != 0;
        }

        @Override
        public boolean commitChanges() throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            // The stub's default branch answers this code with 1 or 0.
            return callInt(TRANSACTION_commitChanges, data) != 0;
        }
    }
}
