/*
 * Shared fixtures for download tests: a loopback HTTP server that serves a fixed 150000-byte body
 * with Range resumption and a gated slow path, a recorder for download events, a JSON game
 * description that points at that server, a database reset, and polling waits that idle
 * Robolectric's main looper between checks. A test usually resets the database, starts a
 * FileServer, builds a game JSON from its url(), triggers the work, and then calls await with an
 * Events.has condition. stop() must run at the end so that a handler held on the gate is released.
 */
package cn.ixlenia.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A local HTTP file server (127.0.0.1) with Range support, a fresh database, an event recorder on
 * the app's event bus and a looper-idling wait.
 */
public final class DownloadTestSupport {

    /**
     * Body length. game() reports the same value as fileSize, so the size the client expects
     * matches what the server sends.
     */
    static final int SIZE = 150000;
    /**
     * Number of bytes the /slow.apk response sends before it blocks on the gate, so a test can act
     * while a download is part way through.
     */
    static final int GATE_AT = 65536;
    static final byte[] BODY = new byte[SIZE];

    static {
        // Each byte is derived from its index (index 1 gives 38, index 2 gives 69), so bytes
        // written at a wrong offset differ from the expected body.
        for (int i = 0; i < SIZE; i++) {
            BODY[i] = (byte) (i * 31 + 7);
        }
    }

    private DownloadTestSupport() {
    }

    /** Serves BODY under any path; /missing.apk is 404, /empty.apk an empty 200, /slow.apk holds at GATE_AT. */
    static final class FileServer implements HttpHandler {
        final HttpServer http;
        /**
         * One entry per request, in arrival order. A request without a Range header is stored as
         * the string "null" because of String.valueOf.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Holds the slow response after its first GATE_AT bytes; counting it down lets that
         * handler finish. It is single-use: once released it stays open for every later request.
         */
        final CountDownLatch gate = new CountDownLatch(1);

        FileServer() throws Exception {
            // Port 0 lets the system pick a free port; url() reads it back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this);
            // A cached pool lets the slow handler block without stopping other requests from being
            // served.
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // Releases the gate first so a handler waiting in the slow path is not left blocked
            // when the server stops.
            gate.countDown();
            http.stop(0);
        }

        @Override
        public void handle(HttpExchange ex) {
            try {
                String path = ex.getRequestURI().getPath();
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                if (path.endsWith("/missing.apk")) {
                    // A length of -1 sends the headers with no body.
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                if (path.endsWith("/empty.apk")) {
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                // Takes the digits before the dash, so "bytes=65536-" gives 65536. Only the start
                // is honoured, and the response always runs to the last byte. A header without
                // digits makes parseInt throw, and the catch below then just closes the exchange.
                int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                if (range != null) {
                    ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (SIZE - 1) + "/" + SIZE);
                }
                // A resume gets 206 with SIZE - start bytes, e.g. 150000 - 65536 = 84464 with
                // Content-Range bytes 65536-149999/150000. Any other request gets 200 with the
                // whole body.
                ex.sendResponseHeaders(range == null ? 200 : 206, SIZE - start);
                OutputStream out = ex.getResponseBody();
                // Only a request from byte 0 is held, so a resumed request for /slow.apk is served
                // at once.
                if (path.endsWith("/slow.apk") && start == 0) {
                    out.write(BODY, 0, GATE_AT);
                    // Flushes so the client has the first chunk before the handler blocks.
                    out.flush();
                    // Waits at most 10 s; on timeout the rest of the body is written anyway.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(BODY, GATE_AT, SIZE - GATE_AT);
                } else {
                    out.write(BODY, start, SIZE - start);
                }
                out.close();
            } catch (Exception e) {
                // the client went away
            } finally {
                // Runs on every path, including the early 404 and empty-body returns.
                ex.close();
            }
        }
    }

    /** Records the download events the UI side receives. */
    static final class Events implements DownloadEventListener {
        /**
         * Filled from whatever thread delivers events and read by test code.
         */
        final List<DownloadEventMessage> received = Collections.synchronizedList(new ArrayList<DownloadEventMessage>());

        @Override
        public void onEvent(DownloadEventMessage msg) {
            received.add(msg);
        }

        /**
         * Returns the earliest received message of the given type, or null.
         */
        DownloadEventMessage first(EventType type) {
            // Iterating a synchronized list needs its own lock; without it a concurrent add could
            // break the loop.
            synchronized (received) {
                for (DownloadEventMessage m : received) {
                    if (m.type == type) {
                        return m;
                    }
                }
            }
            return null;
        }

        /**
         * Wraps first() as a condition for await().
         */
        Callable<Boolean> has(final EventType type) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return first(type) != null;
                }
            };
        }
    }

    /**
     * Builds the game JSON a page would pass. gameInfo.base carries the id and name, and
     * gameInfo.pkg.apk carries the package, version, download URL and fileSize SIZE.
     */
    static JSONObject game(int gameId, String pkg, String url) throws Exception {
        return new JSONObject().put("stat", "test").put("gameInfo", new JSONObject()
                .put("base", new JSONObject().put("gameId", gameId).put("gameName", "Game " + gameId))
                .put("pkg", new JSONObject().put("apk", new JSONObject().put("pkgName", pkg)
                        .put("versionCode", 3).put("versionName", "1.3").put("downloadUrl", url)
                        .put("fileSize", SIZE))));
    }

    public static void resetDatabase() throws Exception {
        // Clears the DatabaseManager singleton and the DAO cache by reflection. The next lookups
        // then build new objects over the freshly deleted database file instead of reusing handles
        // to the old one.
        Field f = DatabaseManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Field daos = DaoFactory.class.getDeclaredField("daos");
        daos.setAccessible(true);
        ((Map<?, ?>) daos.get(null)).clear();
        RuntimeEnvironment.getApplication().deleteDatabase("ninegame.db");
    }

    /** Waits for the app's start-up task, which sets up the cache that logging writes to. */
    static void awaitAppInit(final NineGameClientApplication app) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null cache is taken as the sign that start-up has finished.
                return app.getCache() != null;
            }
        });
    }

    static void idle() {
        // Runs all tasks currently queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or about 10 s pass. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give the roughly 10 s limit. Each round idles first, so work posted
        // to the main looper runs before the condition is checked. On timeout it returns false
        // instead of throwing, so callers must assert the result.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** What a page does: {@code NineGameClient.invoke(json)} on its tab's JS interface. */
    public static void invokeAsPage(BrowserTab tab, String method, JSONObject args) throws Exception {
        // Fetches the object registered under the tab's JS interface name, as a page's script
        // would see it.
        NineGameClientJSBridge client = (NineGameClientJSBridge) shadowOf(tab)
                .getJavascriptInterface(BrowserTab.JS_INTERFACE_NAME);
        // The bridge takes a single JSON string naming the class, the method and the args.
        client.invoke(new JSONObject().put("clz", "NineGameClient").put("method", method)
                .put("args", args).toString());
    }

    /** The next startService intent for the given class, waiting for it. */
    public static Intent awaitStarted(final Class<?> service) throws Exception {
        // A one-element array carries the result out of the anonymous Callable.
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                // Consumes the started-service queue. Intents for other classes are discarded and
                // are not seen again by later calls.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // Null when no matching start arrived within the wait.
        return found[0];
    }
}
