/*
 * Queues UI work on the main looper through BackgroundExecutor, never running it inline.
 */
package cn.ixlenia.lib.async;

import cn.ixlenia.lib.task.BackgroundExecutor;

/** Hands a callback's UI work to the main thread. */
public final class EventDispatcher {
    private EventDispatcher() {
    }

    public static void post(Runnable task) {
        BackgroundExecutor.post(task);
    }
}
