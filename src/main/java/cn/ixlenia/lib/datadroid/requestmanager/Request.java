/*
 * Holds a request type id and a Bundle of parameters in which every value, whatever its put type,
 * is stored as a string and parsed back on read.
 */
package cn.ixlenia.lib.datadroid.requestmanager;

import android.os.Bundle;

/**
 * A server request: its type id (which operation runs it, see RequestManager) and its named
 * parameters.
 */
public class Request {

    private final int requestType;
    private final Bundle params = new Bundle();

    public Request(int requestType) {
        this.requestType = requestType;
    }

    /** The request type id. */
    public int getRequestType() {
        return requestType;
    }

    /**
     * Each put returns this so calls chain; a second put of the same name overwrites the first.
     */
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

    public int getInt(String name) {
        String v = params.getString(name);
        // A missing or empty value reads as 0; other non-numeric text makes parseInt throw
        // NumberFormatException, as does a stored long outside int range.
        return v == null || v.length() == 0 ? 0 : Integer.parseInt(v);
    }

    public long getLong(String name) {
        String v = params.getString(name);
        return v == null || v.length() == 0 ? 0L : Long.parseLong(v);
    }

    public String getString(String name) {
        return params.getString(name);
    }

    @Override
    public String toString() {
        return "Request[" + requestType + ", " + params + "]";
    }
}
