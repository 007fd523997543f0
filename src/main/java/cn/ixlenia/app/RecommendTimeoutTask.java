/*
 * If recommendDataReady is still false when this runs, logs a timeout and sets it to true, so the
 * flag ends up set even when resolving never finishes.
 */
package cn.ixlenia.app;

import cn.ixlenia.module.log.Logger;

class RecommendTimeoutTask implements Runnable {

    final NineGameClientApplication application;

    RecommendTimeoutTask(NineGameClientApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        if (!application.recommendDataReady) {
            Logger.log("handle recommend data timeout");
            application.recommendDataReady = true;
        }

    }

}
