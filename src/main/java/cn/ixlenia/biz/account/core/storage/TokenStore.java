/*
 * Maps an account name to its login token record in memory only, held per TokenStore instance.
 */
package cn.ixlenia.biz.account.core.storage;

import java.util.concurrent.ConcurrentHashMap;

import cn.ixlenia.biz.account.core.model.TokenRecord;

/** 按帐号保存的登录令牌 */
public class TokenStore {
    private final ConcurrentHashMap<String, TokenRecord> tokens = new ConcurrentHashMap<String, TokenRecord>();

    public TokenRecord getRecord(String account) {
        // A null account returns null without a lookup, because ConcurrentHashMap.get throws on a
        // null key.
        return account != null ? tokens.get(account) : null;
    }
}
