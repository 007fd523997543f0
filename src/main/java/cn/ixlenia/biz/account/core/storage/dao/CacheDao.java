/*
 * Empties the in-memory caches of the two history stores it was built with. Both are rebuilt from
 * storage on their next read, and nothing is written.
 */
package cn.ixlenia.biz.account.core.storage.dao;

/**
 * 帐号历史的内存缓存：flush/reset 丢弃缓存，下次读取时重新从存储加载。
 */
public class CacheDao {
    private final HistoryStore historyStore;
    private final AccountDao accountDao;

    public CacheDao(HistoryStore historyStore, AccountDao accountDao) {
        this.historyStore = historyStore;
        this.accountDao = accountDao;
    }

    /**
     * Always returns true, because invalidating only sets the two lists to null and cannot fail.
     */
    public boolean flush() {
        historyStore.invalidate();
        accountDao.invalidate();
        return true;
    }

    public boolean reset() {
        return flush();
    }
}
