/*
 * Timer task that asks LoginController whether the session needs refreshing for the given timeout,
 * and records the refresh time only when refreshSid succeeds.
 */
package cn.ixlenia.biz.account.a.controller;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final int timeout;

    HeartbeatTask(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void run() {
        if (LoginController.needRefreshLogin(timeout)) {
            if (LoginController.refreshSid()){
                LoginController.lastSidTime = System.currentTimeMillis();
            }
        }

    }
}
