/*
 * Starts the application and then MainActivity under Robolectric, against local content and
 * sign-in servers on fixed ports. It checks the start-up index requests and the /combine request,
 * then draws the window into a PNG. The servers start once for the class, before the test's
 * application is created, so the requests sent during its start reach them. NATIVE graphics mode
 * and the w360dp-h900dp qualifiers give real pixels at a fixed window size.
 */
package cn.ixlenia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import cn.ixlenia.R;
import cn.ixlenia.activity.MainActivity;
import cn.ixlenia.stubs.ContentServer;
import cn.ixlenia.stubs.SignInServer;

/**
 * The start command (README): the Application, then MainActivity, as Android starts them, against
 * the stand-in servers on the addresses the app's settings name; saves target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class AppStartTest {
    private static ContentServer content;
    private static SignInServer signIn;

    @BeforeClass
    public static void startServers() throws Exception {
        // The ports are fixed at 8089 and 8088 because the app's settings name these addresses.
        // The content comes from the JSON file.
        content = new ContentServer(8089, new File("stubs/data/content.json")).start();
        signIn = new SignInServer();
        signIn.start(8088);
    }

    @AfterClass
    public static void stopServers() {
        content.stop();
        signIn.stop();
    }

    @Test
    public void startsOnTheMainScreenWithTheHomeData() throws Exception {
        // AppInitTask's 8 index requests reach the stand-in before any page asks for data.
        for (int i = 0; i < 100 && !indexRequestsArrived(); i++) {
            // This loop polls up to 100 times at 100 ms, about 10 s, for the index requests, and
            // the assertion then lists every requested path if they are still missing.
            Thread.sleep(100);
        }
        assertTrue("index requests: " + content.getRequestedPaths(), indexRequestsArrived());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // The start-up and the home requests run on worker threads; their answers come back on the
        // main looper.
        for (int i = 0; i < 60 && !content.getRequestedPaths().contains("/combine"); i++) {
            // Polls up to 60 times at 100 ms, about 6 s, until /combine is requested, draining the
            // looper each time so answers posted to it are handled. The extra second and final
            // drain let the last answers land.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.initStarted);
        assertTrue(MainActivity.isReady);
        assertTrue(content.getRequestedPaths().contains("/combine"));
        assertNotNull(activity.findViewById(R.id.rgBottomNav));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/app-start.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        // A non-empty file shows that the drawn bitmap was encoded and written.
        assertTrue(out.length() > 0);
    }

    /** 3 text/picture lists, 3 ad game lists, 2 columns (one more if the recommendations were asked). */
    private static boolean indexRequestsArrived() {
        // Counts use at-least comparisons, so repeated requests do not fail the check. When
        // recommendRequestTime is non-zero, one more column request is expected, so 3, 3 and 3 are
        // needed instead of 3, 3 and 2.
        List<String> paths = content.getRequestedPaths();
        int recommend = NineGameClientApplication.getInstance().recommendRequestTime != 0 ? 1 : 0;
        return Collections.frequency(paths, "/api/op.ad.adm.getTextPicList") >= 3
                && Collections.frequency(paths, "/api/op.ad.adm.getGameList") >= 3
                && Collections.frequency(paths, "/api/op.collection.column.getGameList") >= 2 + recommend;
    }
}
