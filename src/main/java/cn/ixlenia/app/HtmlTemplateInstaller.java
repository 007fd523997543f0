/*
 * Copies the html pages shipped in the assets into files/html. It does this only when the shipped
 * version number differs from the one already stored. copyDir walks the asset tree and leaves out
 * the top-level version file. install writes that file only after every page has been copied, so
 * an interrupted or failing copy leaves the old or missing version in place and the next install
 * copies again. After a copy, the new version is stored in the preferences and in BusinessUtil.
 */
package cn.ixlenia.app;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.log.Logger;

/**
 * Puts the local html pages shipped in the assets ({@code html/...}) into {@code files/html}, the
 * root the web pages open ({@code PageJumper.getHtmlRootUrl}). The copy is made when the shipped
 * {@code html/version} differs from the one in {@code files/html/version}, which is written last.
 */
public final class HtmlTemplateInstaller {

    static final String ASSET_DIR = "html";
    static final String VERSION_FILE = "version";

    private HtmlTemplateInstaller() {
    }

    /** @return true when the pages were copied */
    public static boolean install(Context context) {
        AssetManager assets = context.getAssets();
        File root = new File(context.getFilesDir(), ASSET_DIR);
        try {
            // The shipped version is read on every call; an asset that cannot be opened ends
            // install through the IOException branch and returns false.
            int shipped = readVersion(assets.open(ASSET_DIR + "/" + VERSION_FILE));
            File versionFile = new File(root, VERSION_FILE);
            // A missing version file, as on a first run, always leads to a copy.
            if (versionFile.exists() && readVersion(new FileInputStream(versionFile)) == shipped) {
                return false;
            }
            // Pages are copied before the version file, so a partial copy is never marked as
            // installed.
            copyDir(assets, ASSET_DIR, root);
            copy(assets.open(ASSET_DIR + "/" + VERSION_FILE), versionFile);
            // The version the requests report (BusinessUtil keeps it in the preferences once read).
            NineGameClientApplication.getInstance().getDeviceSharedPreferences().edit()
                    .putString("pref_template_version", String.valueOf(shipped)).commit();
            // On any IOException, including one thrown by copyDir halfway through, the version is
            // not recorded.
            BusinessUtil.setTemplateVersion(String.valueOf(shipped));
            return true;
        } catch (IOException e) {
            Logger.printError(e);
            return false;
        }
    }

    /**
     * Closes the stream even when parsing throws, so callers need not close what they pass.
     */
    private static int readVersion(InputStream in) {
        try {
            return JsonUtil.readStream(in);
        } finally {
            JsonUtil.closeQuietly(in);
        }
    }

    /**
     * AssetManager.list gives an empty array for a file, so a non-empty listing means a folder to
     * recurse into. Only the version file directly under html is left out; a version file in a
     * sub-folder is copied.
     */
    private static void copyDir(AssetManager assets, String path, File dir) throws IOException {
        dir.mkdirs();
        for (String name : assets.list(path)) {
            String child = path + "/" + name;
            String[] sub = assets.list(child);
            if (sub != null && sub.length > 0) {
                copyDir(assets, child, new File(dir, name));
            } else if (!VERSION_FILE.equals(name) || !ASSET_DIR.equals(path)) {
                copy(assets.open(child), new File(dir, name));
            }
        }
    }

    /**
     * Takes ownership of in: both streams are closed even if the copy fails.
     */
    private static void copy(InputStream in, File target) throws IOException {
        // A listing may name a file in a sub-folder ("game/detail.html") without listing the folder.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            JsonUtil.copyStream(in, out);
        } finally {
            JsonUtil.closeQuietly(in);
            JsonUtil.closeQuietly(out);
        }
    }
}
