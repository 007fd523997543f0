/*
 * Named thread that calls poll and then sleeps pollInterval milliseconds, for as long as
 * pollingEnabled stays true. The flag is checked only between rounds, and an exception from poll
 * skips that round's sleep.
 */
package cn.ixlenia.app;

import android.os.SystemClock;

class PollingThread extends Thread {

    final NineGameClientApplication application;

    PollingThread(NineGameClientApplication application, String name) {
        super(name);
        this.application = application;
    }

    @Override
    public void run() {
        while (application.pollingEnabled) {
            try {
                application.poll();
                SystemClock.sleep(application.pollInterval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
