/*
 * Runnable that flushes the application's cache, so the flush can be queued on another thread.
 */
package cn.ixlenia.app;

class CacheFlushTask implements Runnable {

    final NineGameClientApplication application;

    CacheFlushTask(NineGameClientApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        application.cache.flush();
    }

}
