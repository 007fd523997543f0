/*
 * Holds the SDK's client configuration; a null config is rejected with NullPointerException, and
 * the previous one is kept.
 */
package cn.ixlenia.biz.account.a.sdk;

import org.json.JSONObject;

/**
 * SDK的配置信息
 *
 */
public class SdkConfig {

    private static JSONObject config = null;

    public static void setConfig(JSONObject config) {
        if (config == null) {
            throw new NullPointerException("sdk client config can't be NULL");
        }

        SdkConfig.config = config;
    }
}
