package cn.ixlenia.biz.account.a.controller;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final int period;

    HeartbeatTask(int period) {
        this.period = period;
    }

    @Override
    public void run() {
        if (LoginController.needRefreshLogin(period)) {
            if (LoginController.refreshSid()){
                LoginController.lastSidTime = System.currentTimeMillis();
            }
        }

    }
}
