/*
 * Reads an optional JSON config asset at startup, hands the whole parsed object to SdkConfig and
 * copies its top-level boolean entries into FlagStore. The asset is read to the end, decoded once
 * as UTF-8 and parsed once. A missing or malformed asset returns early and leaves SdkConfig and
 * FlagStore untouched.
 */
package cn.ixlenia.biz.account.a.controller;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.SdkConfig;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.log.Logger;

/**
 * 启动时读取帐号模块配置(assets/account_config.json，可缺省)：整份交给 SdkConfig，布尔项作为开关
 * 存入 FlagStore(如 disableSmsCode)。
 */
final class StartupLoader {
    static final String CONFIG_ASSET = "account_config.json";

    static void load() {
        JSONObject config;
        try {
            InputStream in = SystemUtils.openAsset(CONFIG_ASSET);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                config = new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.info("StartupLoader", "load", "没有帐号配置，使用默认值");
            return;
        } catch (Exception e) {
            Logger.error("StartupLoader", "load", "帐号配置格式错误：" + e.getMessage());
            return;
        }
        SdkConfig.setConfig(config);
        // Only values parsed as JSON booleans become flags. With {"disableSmsCode": true, "x":
        // "true"} only disableSmsCode is set, because the string "true" fails the instanceof
        // Boolean test.
        Iterator keys = config.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = config.opt(key);
            if (value instanceof Boolean) {
                FlagStore.setFlag(key, ((Boolean) value).booleanValue());
            }
        }
    }
}
