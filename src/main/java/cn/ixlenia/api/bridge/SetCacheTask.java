/*
 * Stores a key and value sent by the page in the application's LocalCacheStore. Nothing is written
 * unless both are present, and no answer is sent back.
 */
package cn.ixlenia.api.bridge;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.module.cache.LocalCacheStore;
import cn.ixlenia.module.log.Logger;

import org.json.JSONObject;

/**
 * 把 JS 传入的 key/value 写入本地缓存
 *
 */
final class SetCacheTask implements Runnable {

    final JSONObject params;

    SetCacheTask(JSONObject params) {
        this.params = params;
    }

    @Override
    public void run() {
        LocalCacheStore store = NineGameClientApplication.getInstance().getCacheStore();
        try {
            String key = null;
            String value = null;
            long maxAge = 0;
            if (params.has("key")) {
                key = params.getString("key");
            }
            if (params.has("value")) {
                value = params.getString("value");
            }
            if (params.has("maxAge")) {
                maxAge = params.getLong("maxAge");
            }
            if (key != null && value != null) {
                // maxAge is divided by 1000 and truncated, e.g. 90500 gives 90 and any value under
                // 1000 gives 0; an absent maxAge passes 0.
                store.put(key, value, (int) (maxAge / 1000), true);
            }
        } catch (Exception e) {
            Logger.error("set failed :" + e);
        }
    }
}
