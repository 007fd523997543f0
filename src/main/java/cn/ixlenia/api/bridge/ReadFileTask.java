/*
 * Reads a text file under the application's data path and returns its text through
 * NineGameClientJSBridge.callbackJS. The page's path parameter names the file and its encoding
 * parameter sets the decoding. The path is joined to the data path and checked with isInsideDir
 * before anything is read.
 */
package cn.ixlenia.api.bridge;

import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.lib.util.FileIoUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

final class ReadFileTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    ReadFileTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        String callbackId = null;
        String txt = null;
        boolean success;
        String errMsg;
        try {
            callbackId = params.getString("callbackId");
            String dataPath = NineGameClientApplication.getInstance().getDataPath();
            // Appended without adding a separator, so /cache/a.txt gives dataPath/cache/a.txt.
            String file = dataPath + params.getString("path");
            String encoding = params.getString("encoding");
            if (isInsideDir(dataPath, file) && new File(file).isFile()) {
                txt = FileIoUtils.readText(file, encoding);
                success = true;
                errMsg = "";
                Matcher matcher = NineGameClientJSBridge.QUOTE_PATTERN.matcher(txt);
                // Every QUOTE_PATTERN match is replaced before the text is returned.
                txt = matcher.replaceAll("\\'");
            } else {
                success = false;
                errMsg = "invalid path";
            }
        } catch (JSONException e) {
            success = false;
            e.printStackTrace();
            errMsg = e.getMessage();
        }

        NineGameClientJSBridge.callbackJS((BrowserTab) webView, callbackId, success, errMsg, txt);
    }

    /**
     * Resolves both paths canonically, so .. segments and links are followed before the
     * comparison; an IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String file) {
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String filePath = new File(file).getCanonicalPath();
            // The trailing separator stops a sibling such as /data/app2 from matching the base
            // /data/app.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
