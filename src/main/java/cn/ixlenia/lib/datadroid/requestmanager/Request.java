package cn.ixlenia.lib.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server request: its type id (which operation runs it, see RequestManager) and its named
 * parameters. Readers: a = int, b = int, c/d = long, e = String.
 */
public class Request implements Parcelable {

    private final int requestType;
    private final Bundle params;

    public Request(int requestType) {
        this(requestType, new Bundle());
    }

    private Request(int requestType, Bundle params) {
        this.requestType = requestType;
        this.params = params;
    }

    /** The request type id. */
    public int a() {
        return requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    public Request put(String name, String value) {
        params.putString(name, value);
        return this;
    }

    public Request put(String name, int value) {
        params.putString(name, String.valueOf(value));
        return this;
    }

    public Request put(String name, long value) {
        params.putString(name, String.valueOf(value));
        return this;
    }

    public Request put(String name, boolean value) {
        params.putString(name, String.valueOf(value));
        return this;
    }

    public int a(String name) {
        String v = params.getString(name);
        return v == null || v.length() == 0 ? 0 : Integer.parseInt(v);
    }

    public int b(String name) {
        return a(name);
    }

    public long c(String name) {
        String v = params.getString(name);
        return v == null || v.length() == 0 ? 0L : Long.parseLong(v);
    }

    public long d(String name) {
        return c(name);
    }

    public String e(String name) {
        return params.getString(name);
    }

    @Override
    public String toString() {
        return "Request[" + requestType + ", " + params + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestType);
        dest.writeBundle(params);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            int type = in.readInt();
            return new Request(type, in.readBundle(Request.class.getClassLoader()));
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
