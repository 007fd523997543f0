/*
 * Background job behind InitController.init. It prepares the network layer, loads startup data and
 * the login history store, and migrates old login history. It then marks initialization as
 * succeeded and hands the callback back to InitController.
 */
package cn.ixlenia.biz.account.a.controller;

import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.core.util.LoginHistoryMigrator;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.session.AccountState;

final class InitTask implements Runnable {
    final AccountCallback callback;

    InitTask(AccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        NetworkController.prepare();
        StartupLoader.load();
        AccountStore.getHistoryStore().load();
        LoginHistoryMigrator.migrate(SystemUtils.getContext());
        Logger.info("InitCtrl", "init",
                "迁移登录历史结束");
        // Set just before onInitFinished reads it, so that call takes the success branch.
        AccountState.initSucceeded = true;
        InitController.onInitFinished(callback);
    }
}
