/*
 * Unit checks of three shared pieces. The first is LocalCacheStore, with its lifetimes, its
 * persist flag, and flush followed by load in a second store. The second is DownloadEventBus's two
 * delivery modes and unregistering. The third is ParsedIntCallback reading a number from a stream
 * that returns short reads.
 */
package cn.ixlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import cn.ixlenia.module.cache.LocalCacheStore;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

/**
 * The cache store the web pages write through the bridge, the event bus every part uses, and the
 * reader of a number kept in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void cacheKeepsPersistedEntriesAcrossAReloadAndDropsExpiredOnes() throws Exception {
        LocalCacheStore store = new LocalCacheStore(1024);
        // The third argument is a lifetime: the entry given 1 is gone after the 1.1 s sleep below.
        // The fourth decides whether flush writes the entry.
        store.put("page", "kept", 0, true);
        store.put("session", "memory only", 0, false);
        store.put("short", "gone soon", 1, true);
        assertEquals("gone soon", store.get("short", "none"));
        assertTrue(store.flush());

        // A second store built with the same argument reads the flushed entries through load().
        // The memory-only entry falls back to the default.
        LocalCacheStore reloaded = new LocalCacheStore(1024);
        reloaded.load();
        assertEquals("kept", reloaded.get("page", "none"));
        assertEquals("none", reloaded.get("session", "none"));
        Thread.sleep(1100);
        assertEquals("none", reloaded.get("short", "none"));
        // Typed reads fall back on the default for text that is not of the type.
        reloaded.put("count", "x");
        // "x" does not parse as an int, so the typed read returns the default 7.
        assertEquals(7, reloaded.get("count", 7));
    }

    @Test
    public void busDeliversMode1AtOnceAndMode2OnTheMainThreadUntilUnregistered() throws Exception {
        DownloadEventBus bus = NineGameClientApplication.getInstance().getEventBus();
        final List<Object> seen = new ArrayList<Object>();
        DownloadEventListener listener = new DownloadEventListener() {
            @Override
            public void onEvent(DownloadEventMessage msg) {
                // Records the type, the data, and whether delivery happened on the main looper.
                seen.add(msg.type + ":" + msg.data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        bus.register(EventType.LOTTERY_STATE, listener);
        // Posting from a worker thread shows the two modes. Mode 1 runs on the posting thread
        // before post returns, while mode 2 waits on the main looper.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                NineGameClientApplication.getInstance().getEventBus().post(EventType.LOTTERY_STATE, "now", 1);
                NineGameClientApplication.getInstance().getEventBus().post(EventType.LOTTERY_STATE, "later", 2);
            }
        });
        worker.start();
        worker.join();
        // After join only "now" has arrived, and with false, because it ran on the worker.
        assertEquals(1, seen.size());
        assertEquals("LOTTERY_STATE:now:false", seen.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOTTERY_STATE:later:true", seen.get(1));

        bus.unregister(listener);
        // After unregistering, even a mode 1 post reaches the listener no more.
        bus.post(EventType.LOTTERY_STATE, "ignored", 1);
        assertEquals(2, seen.size());
    }

    @Test
    public void numberFileIsParsedWhenItsStreamGivesItInChunks() {
        byte[] text = "12345\n".getBytes();
        ByteArrayInputStream chunked = new ByteArrayInputStream(text) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping each read at 2 bytes makes "12345\n" arrive as "12", "34" and "5\n", so
                // the callback must join the chunks before parsing.
                return super.read(b, off, Math.min(len, 2));
            }
        };
        // The one-element array lets the callback write its result. The -1 shows that it was never
        // set.
        int[] result = {-1};
        new ParsedIntCallback(NineGameClientApplication.getInstance(), result).onData(chunked, text.length);
        assertEquals(12345, result[0]);
    }
}
