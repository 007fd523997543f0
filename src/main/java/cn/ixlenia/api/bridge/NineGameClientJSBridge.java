/*
 * Receives page calls on invoke and routes them by method name. Data methods become worker tasks
 * and view methods become main-thread tasks, which post bus events, switch pages, open or close
 * web dialogs, or start a login. Answers go back as {success, errMsg, data} through callbackJS and
 * BrowserCallbackHelper, keyed by the call's callbackId. The static helpers convertGameInfo,
 * getPlayType and startupApp reshape server game data and launch installed games for the tasks.
 */
package cn.ixlenia.api.bridge;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Pattern;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.biz.browser.WebDialog;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.lib.task.BackgroundExecutor;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.log.Logger;

/**
 * The client object a {@link BrowserTab} gives its pages ({@code NineGameClient.invoke(json)}).
 * A call is a {@link BridgeRequest} {@code {clz, method, args}}; the method picks the task, which
 * answers the page through {@link #callbackJS} with the {@code callbackId} of its args. Tasks that
 * read data run on a worker; those that touch views run on the main thread.
 */
public class NineGameClientJSBridge {

    /** A single quote, escaped in file text handed to the pages. */
    public static final Pattern QUOTE_PATTERN = Pattern.compile("'");

    /**
     * The tab whose pages this bridge serves; it is also the WebView handed to every worker task.
     */
    private final BrowserTab tab;

    public NineGameClientJSBridge(BrowserTab tab) {
        this.tab = tab;
    }

    @JavascriptInterface
    public void invoke(String request) {
        // JavascriptInterface methods are called on the WebView's own background thread, not the
        // main thread, so this method only parses and dispatches.
        dispatch(new BridgeRequest(request));
    }

    /** Runs the task of the request; false when the method is unknown. */
    public boolean dispatch(BridgeRequest request) {
        String method = request.getMethod();
        // A call without args gets an empty object, so tasks can read fields without checking for
        // null.
        final JSONObject args = request.getArgs() != null ? request.getArgs() : new JSONObject();
        Logger.debug("bridge call " + request.getClz() + "." + method);
        if (method == null) {
            return false;
        }
        // Worker methods are checked first. A method that is in neither list is logged and
        // reported as false.
        Runnable worker = createWorkerTask(method, args);
        if (worker != null) {
            BackgroundExecutor.execute(worker);
            return true;
        }
        Runnable ui = createUiTask(method, args);
        if (ui != null) {
            BackgroundExecutor.runOnUiThread(ui);
            return true;
        }
        Logger.warn("bridge: unknown method " + method);
        return false;
    }

    private Runnable createWorkerTask(String method, JSONObject args) {
        WebView view = tab;
        if ("getBookGiftInfos".equals(method)) {
            return new BookGiftListTask(args, view);
        } else if ("getFollowApps".equals(method)) {
            return new FollowAppListTask(args, view);
        } else if ("getInstallGame".equals(method)) {
            return new InstalledGameListTask(args, view);
        } else if ("getMyGiftInfos".equals(method)) {
            return new MyGiftListTask(args, view);
        } else if ("downloadImage".equals(method)) {
            return new DownloadImageTask(args, view);
        } else if ("convertGameInfo".equals(method)) {
            return new GameInfoConvertTask(args, view);
        } else if ("getGameInfos".equals(method)) {
            return new GameInfosTask(args, view);
        } else if ("readFile".equals(method)) {
            return new ReadFileTask(args, view);
        } else if ("setCache".equals(method)) {
            // setCache is the only worker task built without the view.
            return new SetCacheTask(args);
        } else if ("unbookGame".equals(method)) {
            return new UnbookGameTask(args, view);
        } else if ("lotteryState".equals(method)) {
            return new LotteryStateTask(args, view);
        }
        return null;
    }

    private Runnable createUiTask(final String method, final JSONObject args) {
        if ("reload".equals(method)) {
            return new ReloadPageTask(tab);
        }
        // Only the names listed here get a UI task; any other name returns null so that dispatch
        // reports it as unknown.
        if (!("setTitle".equals(method) || "setDownloadObject".equals(method)
                || "showSlideShow".equals(method) || "hideStrategiesMarkedIcon".equals(method)
                || "openPage".equals(method) || "closePage".equals(method)
                || "openDialog".equals(method) || "closeDialog".equals(method)
                || "html5Login".equals(method))) {
            return null;
        }
        return new Runnable() {
            @Override
            public void run() {
                runOnUi(method, args);
            }
        };
    }

    /**
     * Runs on the main thread. Each branch either posts a bus event carrying this tab or acts on
     * the current PageManager directly.
     */
    void runOnUi(String method, JSONObject args) {
        NineGameClientApplication app = NineGameClientApplication.getInstance();
        if ("setTitle".equals(method)) {
            app.getEventBus().dispatch(EventType.WEBVIEW_EVENT_SET_TITLE, args.optString("title"), 3, tab);
        } else if ("setDownloadObject".equals(method)) {
            app.getEventBus().dispatch(EventType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, args.toString(), 3, tab);
        } else if ("showSlideShow".equals(method)) {
            app.getEventBus().dispatch(EventType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, args, 3, tab);
        } else if ("hideStrategiesMarkedIcon".equals(method)) {
            // A missing gameId becomes 0 and a missing gameAlias becomes "".
            app.getEventBus().dispatch(EventType.HIDE_STRATEGIES_MARKED_ICON,
                    new PageRequest(Integer.valueOf(args.optInt("gameId")), args.optString("gameAlias")), 3, tab);
        } else if ("openPage".equals(method)) {
            // The has checks pass null for an absent pageType or url, because optString alone
            // would return "" and make it look present.
            BusinessUtil.switchToPage(args.has("pageType") ? args.optString("pageType") : null,
                    args.optJSONObject("params"), args.has("url") ? args.optString("url") : null);
        } else if ("closePage".equals(method)) {
            app.getEventBus().post(EventType.POP_PAGE, null, 3);
        } else if ("openDialog".equals(method)) {
            openDialog(args);
        } else if ("closeDialog".equals(method)) {
            PageManager manager = PageManager.getCurrent();
            // Acts only when the top page is a WebDialog; otherwise the call does nothing.
            BasePanel top = manager == null ? null : manager.getTopPage();
            if (top instanceof WebDialog) {
                ((WebDialog) top).setOptions(args.optJSONObject("options"));
                app.getEventBus().post(EventType.POP_PAGE, null, 3);
            }
        } else if ("html5Login".equals(method)) {
            // The forwarder is set before the login starts, so the login's result can reach it.
            AccountController.getInstance().setJsCallback(new JsCallbackForwarder());
            LoginFacade.html5Login(tab, args);
        }
    }

    /** A web dialog over the page: {url, callbackId, options{width,height,left,top}}. */
    private void openDialog(JSONObject args) {
        PageManager manager = PageManager.getCurrent();
        // Without a current page manager, the dialog is skipped and the page gets no answer.
        if (manager == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("owner", tab);
        arguments.put("url", args.has("url") ? args.optString("url") : null);
        arguments.put("callbackId", args.has("callbackId") ? args.optString("callbackId") : null);
        arguments.put("options", args.optJSONObject("options"));
        manager.show(new WebDialog(tab.getContext(), arguments), null);
    }

    public static JSONObject genCallbackJson(boolean success, String errMsg, Object data) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("errMsg", errMsg == null ? "" : errMsg);
            // org.json drops a key that is put with a null value, so JSONObject.NULL keeps "data"
            // present. genCallbackJson(true, "", null) gives
            // {"success":true,"errMsg":"","data":null}.
            json.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return json;
    }

    /** Answers a call of the page in {@code tab}; a call without a callbackId wants no answer. */
    public static void callbackJS(BrowserTab tab, String callbackId, boolean success, String errMsg, Object data) {
        // A null callbackId means the page wants no answer, and nothing is run in it.
        if (callbackId == null) {
            return;
        }
        BrowserCallbackHelper.invokeCallback(tab, callbackId, genCallbackJson(success, errMsg, data));
    }

    /**
     * A game of the server's lists ({@code {game:{id,name,logourl,issimple,category},
     * gpkg:{id,packageName,versionName,versionCode,downUrl,fileSize,dataPkgsField[]}}}) in the
     * client's form ({@code {key, base, pkg:{apk, data[]}}}).
     */
    public static Object convertGameInfo(JSONObject raw) {
        JSONObject gameInfo = new JSONObject();
        // A null input gives an empty object; otherwise key and base are always present, even
        // without a game part.
        if (raw == null) {
            return gameInfo;
        }
        try {
            JSONObject game = raw.optJSONObject("game");
            JSONObject gpkg = raw.optJSONObject("gpkg");
            JSONObject key = new JSONObject();
            JSONObject base = new JSONObject();
            gameInfo.put("key", key);
            gameInfo.put("base", base);
            if (game != null) {
                // Missing numbers become 0 and missing strings become "" through the opt getters.
                int gameId = game.optInt("id");
                key.put("gameId", gameId);
                base.put("gameId", gameId);
                base.put("gameName", game.optString("name"));
                base.put("gameIcon", game.optString("logourl"));
                base.put("isSimple", game.optBoolean("issimple"));
                base.put("category", game.optString("category"));
                if (game.has("serverUrl")) {
                    base.put("serverUrl", game.optString("serverUrl"));
                }
            }
            // pkg, and with it pkg.apk, exists only when gpkg does. For example, gpkg
            // {packageName:"p", versionCode:3, id:7} gives key {pkgName:"p", versionCode:3,
            // pkgId:7}.
            if (gpkg != null) {
                JSONObject pkg = new JSONObject();
                JSONObject apk = new JSONObject();
                gameInfo.put("pkg", pkg);
                pkg.put("apk", apk);
                String pkgName = gpkg.optString("packageName");
                key.put("pkgName", pkgName);
                apk.put("pkgName", pkgName);
                apk.put("versionName", gpkg.optString("versionName"));
                int versionCode = gpkg.optInt("versionCode");
                apk.put("versionCode", versionCode);
                key.put("versionCode", versionCode);
                apk.put("downloadUrl", gpkg.optString("downUrl"));
                apk.put("fileSize", gpkg.optLong("fileSize"));
                int pkgId = gpkg.optInt("id");
                apk.put("pkgId", pkgId);
                key.put("pkgId", pkgId);
                JSONArray dataPkgs = gpkg.optJSONArray("dataPkgsField");
                if (dataPkgs != null) {
                    JSONArray data = new JSONArray();
                    pkg.put("data", data);
                    for (int i = 0; i < dataPkgs.length(); i++) {
                        JSONObject src = dataPkgs.optJSONObject(i);
                        // Items of the array that are not objects are skipped.
                        if (src == null) {
                            continue;
                        }
                        JSONObject item = new JSONObject();
                        item.put("pkgId", src.optInt("id"));
                        item.put("downloadUrl", src.optString("downUrl"));
                        item.put("extractPath", src.optString("datapkgInstallPath"));
                        item.put("fileSize", src.optLong("fileSize"));
                        data.put(item);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.printError(e);
        }
        return gameInfo;
    }

    /**
     * How a game is played: 1 a package to download (the game has an apk), 2 a web game entered by
     * its serverUrl, 0 not open yet.
     */
    public static int getPlayType(JSONObject base, JSONObject pkg) {
        // An apk wins over a serverUrl. For example, base {serverUrl:"x"} with no pkg gives 2, and
        // both parts empty give 0.
        if (pkg != null && pkg.optJSONObject("apk") != null) {
            return 1;
        }
        if (base != null && base.optString("serverUrl", "").length() > 0) {
            return 2;
        }
        return 0;
    }

    /** Starts the installed game of the package. */
    public static void startupApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.warn("startupApp: no launcher for " + packageName);
            return;
        }
        // A context that is not an Activity can only start an activity in a new task, so the flag
        // is always added.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
