/*
 * Creates one instance of each account store when the class loads and hands the same instances out
 * through several getters. The CacheDao is built on the same HistoryStore and AccountDao that the
 * getters return, so its flush empties the caches every caller reads through. TokenStore is
 * separate and not affected by the flush.
 */
package cn.ixlenia.biz.account.core.storage;

import cn.ixlenia.biz.account.core.storage.dao.AccountDao;
import cn.ixlenia.biz.account.core.storage.dao.CacheDao;
import cn.ixlenia.biz.account.core.storage.dao.HistoryStore;

/**
 * 帐号存储的入口：ucid 登录历史(HistoryStore)、手机号票据历史(AccountDao)、缓存、令牌。
 */
public class AccountStore {
    private static final HistoryStore historyStore = new HistoryStore();
    private static final AccountDao accountDao = new AccountDao();
    /**
     * Must be built after the two fields above, because static initializers run in order and it
     * needs both non-null.
     */
    private static final CacheDao cacheDao = new CacheDao(historyStore, accountDao);
    private static final TokenStore tokenStore = new TokenStore();

    /**
     * getHistory, getHistoryStore and getUcStore all return this one instance, as the three
     * AccountDao getters do for theirs, so changes through any name are seen by all.
     */
    public static HistoryStore getHistory() {
        return historyStore;
    }

    public static HistoryStore getHistoryStore() {
        return historyStore;
    }

    public static HistoryStore getUcStore() {
        return historyStore;
    }

    public static AccountDao getAccountDao() {
        return accountDao;
    }

    public static AccountDao getDao() {
        return accountDao;
    }

    public static AccountDao getTicketStore() {
        return accountDao;
    }

    public static CacheDao getCacheDao() {
        return cacheDao;
    }

    public static CacheDao getRecordCache() {
        return cacheDao;
    }

    public static TokenStore getTokenStore() {
        return tokenStore;
    }
}
