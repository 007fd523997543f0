/*
 * Gives request operations their URLs and their envelope. getServerUrl takes the base from a
 * preference or the bundled resource and strips one trailing slash. buildUrl appends an API path,
 * and buildUrlWithQuery passes the joined URL through the application's URL builder.
 * getCommonParams returns a fresh CommonParams that already carries version, channel, session, OS
 * level and model; each operation then adds its own data.
 */
package cn.ixlenia.net.request;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ixlenia.R;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.net.protocol.CommonParams;

/** Builds request URLs (against the content server) and the common parts of request bodies. */
public final class RequestHelper {

    /** Preference that overrides the content server's base URL (R.string.content_server_url). */
    public static final String PREF_SERVER_URL = "pref_content_server_url";

    private RequestHelper() {
    }

    /** The content server's base URL, without a trailing slash. */
    public static String getServerUrl() {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        // An absent or empty preference falls back to the resource string.
        String url = app.getPreferences().getString(PREF_SERVER_URL, null);
        if (url == null || url.length() == 0) {
            url = app.getString(R.string.content_server_url);
        }
        // Only one slash is removed, so "base/" becomes "base" and "base//" becomes "base/"; paths
        // passed in start with "/", so joining gives "base/api/...".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** An API URL: base URL + path. */
    public static String buildUrl(String path) {
        return getServerUrl() + path;
    }

    /** A page URL: base URL + path + the client's query parameters (see UrlUtils.build). */
    public static String buildUrlWithQuery(Context context, String path) {
        // The context argument is not used here; the application's URL builder adds the query.
        return NineGameClientApplication.getInstance().getUrlBuilder().build(getServerUrl() + path);
    }

    /** The request envelope with the client's info filled in. */
    public static CommonParams getCommonParams(Context context) {
        // A new envelope on every call, so the id timestamp and client fields are never shared
        // between two requests.
        CommonParams cp = new CommonParams();
        try {
            cp.putClientInfo("ve", BusinessUtil.getVersionName(context));
            cp.putClientInfo("ch", BusinessUtil.getChannelId(context));
            cp.putClientInfo("si", NineGameClientApplication.getInstance().getSessionId());
            cp.putClientInfo("os", String.valueOf(Build.VERSION.SDK_INT));
            cp.putClientInfo("model", Build.MODEL);
        } catch (JSONException ignored) {
        }
        return cp;
    }

    /** One item of a /combine call: the reply to it comes back under its alias. */
    public static JSONObject buildCombineItem(String alias, String op, JSONObject data, JSONObject page)
            throws JSONException {
        // The combine server replies to this item under the same alias it was given.
        JSONObject item = new JSONObject();
        item.put("alias", alias);
        item.put("op", op);
        item.put("data", data);
        item.put("page", page);
        return item;
    }

    /**
     * Delegates to CommonParams.buildPage, so page objects in combine items and in setPage have
     * the same shape.
     */
    public static JSONObject buildPageParams(int page, int size, String ext) {
        return CommonParams.buildPage(page, size, ext);
    }
}
