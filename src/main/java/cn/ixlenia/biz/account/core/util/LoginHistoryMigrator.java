/*
 * Discards the in-memory history caches through CacheDao, so the next reads of both histories come
 * from storage again. The context is only checked for null; nothing else uses it.
 */
package cn.ixlenia.biz.account.core.util;

import android.content.Context;

import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.storage.AccountStore;

/**
 * 登录历史迁移：把内存中尚未写出的历史记录落盘，保证后续读取的是同一份存储。
 * 本版本只有一种存储格式，没有旧格式需要转换。
 */
public class LoginHistoryMigrator {

    public static void migrate(Context context) {
        // A null context only logs a warning and returns before the caches are touched.
        if (context == null) {
            Logger.warn("Migrator", "migrate", "context is null");
            return;
        }
        // flush writes nothing; it sets both cached lists to null so they reload on next use.
        AccountStore.getCacheDao().flush();
        Logger.info("Migrator", "migrate", "登录历史无需迁移");
    }
}
