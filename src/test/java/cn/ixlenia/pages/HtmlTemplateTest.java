/*
 * Checks the HTML template install. At application start, the shipped html assets are copied into
 * files/html, and the version file is written after the pages. The test waits for that copy,
 * compares each entry of PAGES and the version file with its asset, and checks that BusinessUtil
 * reports the same version. It then calls HtmlTemplateInstaller.install directly. With the same
 * version installed, install returns false and leaves an edited page alone; with a different
 * version file, it returns true and restores the pages.
 */
package cn.ixlenia.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.ixlenia.app.HtmlTemplateInstaller;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;

/** The start puts the shipped html pages into files/html, and copies again only for another version. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HtmlTemplateTest {

    /**
     * Files compared byte for byte with their assets, including nested paths such as
     * game/detail.html and js/client.js.
     */
    private static final String[] PAGES = {"index.html", "category.html", "netgame.html", "rank.html",
            "mygame.html", "search.html", "gift.html", "game/detail.html", "js/client.js"};

    @Test
    public void startCopiesPagesOnceAVersion() throws Exception {
        Context app = NineGameClientApplication.getInstance();
        File root = new File(app.getFilesDir(), "html");
        File version = new File(root, "version");
        // the start's copy (AppInitTask -> initMainProcessData) runs on a worker; its version file comes last
        for (int i = 0; i < 200 && !version.exists(); i++) {
            Thread.sleep(50);
        }
        // The wait is at most 200 passes of 50 ms, about ten seconds, before this fails.
        assertTrue("start did not install the pages", version.exists());
        for (String page : PAGES) {
            assertEquals(page, read(app.getAssets().open("html/" + page)), read(new FileInputStream(new File(root, page))));
        }
        String shipped = read(app.getAssets().open("html/version"));
        assertEquals(shipped, read(new FileInputStream(version)));
        // The reported version equals the asset's text trimmed, so surrounding whitespace in the
        // file doesn't count.
        assertEquals(shipped.trim(), BusinessUtil.getTemplateVersion(app));

        // same version: nothing is copied over a changed page
        File category = new File(root, "category.html");
        write(category, "changed");
        assertFalse(HtmlTemplateInstaller.install(app));
        assertEquals("changed", read(new FileInputStream(category)));

        // another version installed: the shipped pages and version come back
        write(version, "0");
        assertTrue(HtmlTemplateInstaller.install(app));
        assertEquals(read(app.getAssets().open("html/category.html")), read(new FileInputStream(category)));
        assertEquals(shipped, read(new FileInputStream(version)));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, so that files compared repeatedly aren't left
     * open.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("utf-8");
    }

    /**
     * Overwrites the file with the text as UTF-8.
     */
    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("utf-8"));
        out.close();
    }
}
