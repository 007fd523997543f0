/*
 * Logs the account service address and, only when a network is connected, fetches the server
 * public key on a thread named AccountKey so the caller never waits for it. The connectivity check
 * reads AccountState.appContext, so start should run after that context has been stored.
 */
package cn.ixlenia.biz.account.a.controller;

import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.util.crypto.RsaUtils;
import cn.ixlenia.biz.account.core.util.network.NetworkUtils;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * 帐号模块的网络部分：prepare 确认服务地址，start 在后台预取服务端公钥。
 */
final class NetworkController {

    static void prepare() {
        Logger.info("NetworkCtrl", "prepare", "帐号服务地址：" + ApiClient.getBaseUrl());
    }

    static void start() {
        if (!isNetworkAvailable()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info("NetworkCtrl", "start", "获取公钥：" + RsaUtils.refreshKey());
            }
        }, "AccountKey").start();
    }

    static boolean isNetworkAvailable() {
        return NetworkUtils.isConnected(AccountState.appContext);
    }
}
