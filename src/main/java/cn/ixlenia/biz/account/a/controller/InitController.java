/*
 * Starts SDK initialization after checking storage, failing fast through the callback when
 * internal space or a writable SD card's space is short. It then runs InitTask on a new thread. A
 * lock-guarded flag lets only one initialization run at a time. InitTask calls onInitFinished,
 * which clears the flag and reports the result.
 */
package cn.ixlenia.biz.account.a.controller;

import android.os.Environment;

import java.io.File;

import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.InitStatus;
import cn.ixlenia.biz.account.session.AccountState;

/**
 * 初始化管理器
 *
 *
 */
public class InitController {

    private static final Object lock = new Object();
    private static boolean initializing = false;

    public static void init(AccountCallback callback) {
        // 检查本地存储空间
        Logger.info("InitCtrl", "init", "应用机身存储剩余空间：" + SystemUtils.getInternalFreeMb()  + "MB");
        if (!SystemUtils.hasEnoughInternalSpace(2)) {// 至少2M存储空间
            callback.hideLoading();
            callback.onResult(InitStatus.FAIL, "手机内存不足，初始化失败");
            return;
        }

        // 仅在SD卡可写时检查其剩余空间
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // The mounted-and-writable test comes first because hasExternalSpace also returns false
        // when there is no usable SD card; without it, devices lacking one would fail here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && externalStorageDirectory.canWrite()
                && !SystemUtils.hasExternalSpace(1)) {// 至少1M存储空间
            callback.hideLoading();
            callback.onResult(InitStatus.FAIL, "SD卡空间不足，初始化失败");
            return;
        }

        synchronized (lock) {
            // A call made while another initialization is running returns without touching its
            // callback, so only the first caller hears the result.
            if(initializing)
                return;

            initializing = true;
        }

        new Thread(new InitTask(callback)).start();
    }

    /**
     * Runs on the InitTask thread, not the caller's. The flag is cleared before the callbacks, so
     * a new init call made from them is accepted.
     */
    static void onInitFinished(AccountCallback callback) {
        synchronized (lock) {
            initializing = false;
        }
        if(AccountState.initSucceeded) {
            callback.onReady();
            NetworkController.start();
            callback.hideLoading();
            callback.onResult(InitStatus.SUCC, "初始化成功");
        } else {
            callback.hideLoading();
            callback.onResult(InitStatus.FAIL, "初始化失败");
        }
        Logger.info("InitCtrl", "init", "回调初始化接口执行完毕");
    }
}
