/*
 * Takes a url and a callbackId from the page. When the url is an http or https link to a png, jpg,
 * jpeg or gif file, it hands the url to the application's image downloader with a target path in
 * the web images directory. Otherwise it answers the callback at once with a failure that names
 * the url. Parsing and checking run in separate try blocks, so a bad request still reaches the
 * rejection branch.
 */
package cn.ixlenia.api.bridge;

import android.net.Uri;
import android.webkit.WebView;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.module.log.Logger;

import java.io.File;

import org.json.JSONObject;

final class DownloadImageTask implements Runnable {

    final WebView webView;
    final JSONObject params;

    DownloadImageTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        // downloadImage(string url, string callbackId)
        String callbackId = null;
        String urlString = null;
        String lastSegment = null;
        Uri uri = null;
        // If callbackId is missing, nothing after it is read and the rejection below sends
        // nothing; if only url is missing, uri stays null and the page gets "url error:null".
        try {
            callbackId = params.getString("callbackId");
            urlString = params.getString("url");
            uri = Uri.parse(urlString);
            lastSegment = uri.getLastPathSegment();
            Logger.info("downloadImage url:" + urlString);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            // Lowercasing lets a name such as Logo.PNG pass the extension test.
            String lowerSegment = (lastSegment == null) ? "" : lastSegment.toLowerCase();
            String scheme = (uri == null) ? "" : uri.getScheme();
            // a name with no separator keeps the file in the web image folder
            if (uri != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && lastSegment != null && lastSegment.indexOf('/') < 0
                    && (lowerSegment.endsWith("png") || lowerSegment.endsWith("jpg") || lowerSegment.endsWith("jpeg") || lowerSegment.endsWith("gif"))) {
                // invoke download action
                File imgDir = BusinessUtil.getWebImagesDir(NineGameClientApplication.getInstance());
                // The tab and callbackId go with the download request; this method sends no
                // callback on this path.
                String target = imgDir.getAbsolutePath() + "/" + lastSegment;

                NineGameClientApplication.getInstance().getImageDownloader().download(urlString, target, (BrowserTab) webView, callbackId);
            } else {
                if (callbackId != null) {
                    // invalid url
                    JSONObject result = NineGameClientJSBridge.genCallbackJson(false, "url error:" + urlString, "");
                    BrowserCallbackHelper.invokeCallback((BrowserTab) webView, callbackId, result);
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }
}
