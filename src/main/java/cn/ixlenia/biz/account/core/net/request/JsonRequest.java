/*
 * Keeps request fields in a private JSONObject that subclasses fill through put and read through
 * getString, and hands ApiClient a copy through toJson.
 */
package cn.ixlenia.biz.account.core.net.request;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.biz.account.a.sdk.JsonProvider;

/** 请求参数的公共部分：字段保存在 JSON 对象中，toJson 交给 ApiClient 发送 */
public abstract class JsonRequest implements JsonProvider {

    private final JSONObject fields = new JSONObject();

    protected void put(String key, Object value) {
        try {
            // Null removes the key rather than storing JSON null, so a field that was never set
            // and one that was cleared look the same.
            if (value == null) {
                fields.remove(key);
            } else {
                fields.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    protected String getString(String key) {
        // Absent and JSON-null keys give null, and other values are converted to text, so a stored
        // Integer 2 reads back as "2".
        return fields.isNull(key) ? null : fields.optString(key);
    }

    @Override
    public JSONObject toJson() {
        try {
            // Round-tripping through text gives callers an independent copy, so changing it can't
            // alter the stored fields.
            return new JSONObject(fields.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
