/*
 * Downloads a page-requested image over HttpURLConnection into a temporary file and renames it
 * onto the target path. The page is then answered with {path, url}, or with the error message; the
 * callback is sent in both cases.
 */
package cn.ixlenia.api.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.log.Logger;

/**
 * Saves a picture a page asked for (downloadImage) and answers the page with the saved file's
 * path, or the error. Runs on the caller's (worker) thread.
 */
public class ImageDownloader {

    public void download(String url, String target, BrowserTab tab, String callbackId) {
        boolean success;
        String errMsg = "";
        JSONObject data = new JSONObject();
        try {
            fetch(url, new File(target));
            data.put("path", target);
            data.put("url", url);
            success = true;
        } catch (IOException e) {
            // An exception without a message gives the text "null" through String.valueOf.
            Logger.error("downloadImage failed: " + url + ", " + e);
            success = false;
            errMsg = String.valueOf(e.getMessage());
        } catch (JSONException e) {
            success = false;
            errMsg = e.getMessage();
        }
        BrowserCallbackHelper.invokeCallback(tab, callbackId,
                NineGameClientJSBridge.genCallbackJson(success, errMsg, data));
    }

    /**
     * Missing parent directories are created first; a mkdirs failure is not checked here.
     */
    void fetch(String url, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits 15 s to connect and 30 s between reads before the call fails with an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 fails the download without writing a file.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http status " + code);
            }
            // Bytes go to a ".tmp" sibling first, so the target path gets the file only through
            // the rename after a complete copy.
            File temp = new File(target.getPath() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                JsonUtil.copyStream(in, out);
            } finally {
                // Both streams are closed even when the copy throws.
                out.close();
                in.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } finally {
            // The connection is released on every path, including a bad status or a failed rename.
            conn.disconnect();
        }
    }
}
