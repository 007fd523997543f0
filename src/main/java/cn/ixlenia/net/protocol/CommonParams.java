/*
 * Builds the JSON body of an API request. The constructor puts an "id" (the creation time in
 * milliseconds) and a shared "client" object into the root. Callers then add data, page and other
 * fields, and toString serializes the whole tree. The client object is stored in the root by
 * reference, so fields added later with putClientInfo still appear in the output.
 */
package cn.ixlenia.net.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON envelope of an API request: {id, client:{...}, data:{...} or [...], page:{...}, ...}.
 * toString() is the request body.
 */
public class CommonParams {

    /**
     * Every setter writes into this root, so a second call with the same key replaces the first;
     * for example, setData followed by setDataArray leaves only the array under "data".
     */
    private final JSONObject root = new JSONObject();
    private final JSONObject client = new JSONObject();

    public CommonParams() {
        try {
            root.put("id", System.currentTimeMillis());
            root.put("client", client);
        } catch (JSONException ignored) {
        }
    }

    public void setData(JSONObject data) throws JSONException {
        root.put("data", data);
    }

    public void setDataArray(JSONArray data) throws JSONException {
        root.put("data", data);
    }

    public void put(String name, Object value) throws JSONException {
        root.put(name, value);
    }

    public void putClientInfo(String name, String value) throws JSONException {
        client.put(name, value);
    }

    public void setPage(JSONObject page) throws JSONException {
        root.put("page", page);
    }

    public void setPage(int page, int size, String ext) throws JSONException {
        setPage(buildPage(page, size, ext));
    }

    /**
     * Same result as setPage(int, int, String).
     */
    public void setPaging(int page, int size, String ext) throws JSONException {
        setPage(page, size, ext);
    }

    /** {page, size, ext}: the page number (from 1), the page size and an extra field. */
    public static JSONObject buildPage(int page, int size, String ext) {
        // Example: buildPage(2, 20, "x") gives {"page":2,"size":20,"ext":"x"}; with a null ext,
        // org.json's put removes the key, so "ext" is left out.
        JSONObject json = new JSONObject();
        try {
            json.put("page", page);
            json.put("size", size);
            json.put("ext", ext);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
