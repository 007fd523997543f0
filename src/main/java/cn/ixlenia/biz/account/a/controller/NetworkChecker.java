package cn.ixlenia.biz.account.a.controller;

import cn.ixlenia.biz.account.core.util.network.NetworkUtils;
import cn.ixlenia.biz.account.session.AccountState;

/** 登录前的网络检查 */
final class NetworkChecker {

    static boolean isAvailable() {
        return NetworkUtils.isConnected(AccountState.appContext);
    }
}
