/*
 * Static helpers shared across the client: they fetch and cache device, version, channel and
 * session values, configure WebViews and their user agent, resolve storage directories, load game
 * icons through a memory cache backed by disk and network, and route page-navigation requests as
 * events. Most getters store their result in a static field on the first call, so later calls
 * return the same value even if the underlying source changes. Channel values come from the
 * encoded first line of a bundled config asset, which is decoded with the shared key and cached in
 * device preferences. The navigation helpers build html-root URLs and query strings, then hand a
 * PageRequest or SwitchIndexEvent to the application's event dispatcher.
 */
package cn.ixlenia.biz.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RadioButton;

import cn.ixlenia.R;
import cn.ixlenia.api.download.ApkDownloader;
import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.browser.BrowserConfig;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.browser.DefaultWebViewClient;
import cn.ixlenia.biz.base.ui.CachedBitmapDrawable;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.lib.network.NetworkInfo;
import cn.ixlenia.lib.network.NetworkMonitor;
import cn.ixlenia.lib.util.BitmapDecoder;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.module.cache.DrawableCache;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.event.SwitchIndexEvent;
import cn.ixlenia.module.log.Logger;
import cn.ixlenia.app.PageIds;
import cn.security.cipher.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessUtil {

	/**
	 * Cached once per process by getVersionName; a failed lookup leaves it null, so the next call
	 * retries.
	 */
	private static String versionName;
	/**
	 * Starts as "" rather than null because getDeviceIMEI queries the telephony service only while
	 * the value equals "". A null from the service is therefore cached and never asked for again,
	 * while a SecurityException leaves "" in place and the next call tries again.
	 */
	private static String deviceId = "";
	/**
	 * Null means not yet fetched; getDeviceIMSI queries again on every call while it stays null.
	 */
	private static String subscriberId;
	/**
	 * Base64 form of the encrypted device id built by getEncodedIMEI. It stays null after an
	 * encoding failure, so it is rebuilt on the next call, and it is "" when no device id exists.
	 */
	private static String encodedDeviceId;
	/**
	 * Copied from the application on the first getSessionId call and never refreshed afterwards.
	 */
	private static String sessionId;

	/**
	 * Guarded by channelLock; once set, including to "unknown", it is returned without reading
	 * preferences or assets again.
	 */
	private static String channelId;
	/**
	 * Serializes the lazy load in getChannelId so that two threads cannot both read and decode the
	 * asset.
	 */
	private final static Object channelLock = new Object();
	/**
	 * Shared by getChannelId and getApkChannelId so that their decode-and-decrypt steps never run
	 * at the same time.
	 */
	private final static Object decodeLock = new Object();

	/**
	 * Null and "" both mean not loaded; getTemplateVersion then reloads it from preferences and
	 * the version file.
	 */
	private static String templateVersion;

	/**
	 * Resolves in three tiers: the static field, then the "pref_template_version" preference, then
	 * the text of files/html/version. A value read from the file is written back to preferences,
	 * so later processes skip the file. Returns "" when no tier has a value, and because "" counts
	 * as unloaded, the lookup repeats on each call.
	 */
	public static String getTemplateVersion(Context context) {
		if (templateVersion == null || "".equals(templateVersion)) {
			NineGameClientApplication app = NineGameClientApplication.getInstance();
			SharedPreferences pref = app.getDeviceSharedPreferences();
			templateVersion = pref.getString("pref_template_version", "");
			if (templateVersion.length() == 0) {
				FileInputStream fips = null;
				try {
					File versionFile = new File(context.getFilesDir(),
							"html/version");
					// A missing file is not an error; templateVersion simply stays "" from the
					// preference default.
					if (versionFile.exists()) {
						fips = new FileInputStream(versionFile);
						templateVersion = String.valueOf(JsonUtil.readStream(fips));
						pref.edit().putString("pref_template_version",
								templateVersion).commit();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					JsonUtil.closeQuietly(fips);
				}
			}
		}
		return templateVersion;
	}

	/**
	 * Updates only the in-memory value, not preferences, so after a restart the stored value is
	 * used again. Passing null or "" forces the next get to reload.
	 */
	public static void setTemplateVersion(String v) {
		templateVersion = v;
	}

	/**
	 * The context is unused; the value comes from the application singleton and is frozen after
	 * the first call.
	 */
	public static String getSessionId(Context context) {
		if (sessionId == null) {
			sessionId = NineGameClientApplication.getInstance().getSessionId();
		}
		return sessionId;
	}

	/**
	 * Only a successful lookup is cached; on NameNotFoundException it returns "unknown version"
	 * without caching it, so a later call retries.
	 */
	public static String getVersionName(Context context) {
		if (versionName != null) {
			return versionName;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "unknown version";
		}
		return versionName;
	}

	/**
	 * Returns the cached id and queries the telephony service only while the field still holds its
	 * initial "". A SecurityException is reported as a stat count, and the method returns the
	 * field unchanged.
	 */
	public static String getDeviceIMEI(Context context) {
		try {
			if ("".equals(deviceId)) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = telephonyManager.getDeviceId();
			}
		} catch (SecurityException e) {
			EventStatReporter.getInstance().count(
					"getDeviceIMEI SecurityException`"
							+ BusinessUtil.deviceId + "``");
		}

		return deviceId;
	}

	/**
	 * Not cached; it reads the current Wi-Fi connection info on each call and returns "" when the
	 * service or the connection info is unavailable.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
			return "";
		}
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * Unlike getDeviceIMEI, this uses the application context rather than the passed one, and it
	 * retries while the cached value is null.
	 */
	public static String getDeviceIMSI(Context context) {
		try {
			if (subscriberId == null) {
				NineGameClientApplication app = NineGameClientApplication.getInstance();
				TelephonyManager telephonyManager = (TelephonyManager) app
						.getSystemService(Context.TELEPHONY_SERVICE);
				subscriberId = telephonyManager.getSubscriberId();
			}
		} catch (SecurityException e) {
			EventStatReporter.getInstance().count(
					"getDeviceIMSI SecurityException`"
							+ BusinessUtil.subscriberId + "``");
		}

		return subscriberId;
	}

	/**
	 * Encrypts the UTF-8 bytes of the device id with encrypt, Base64-encodes them and strips line
	 * breaks, which Base64.DEFAULT inserts every 76 output characters. The stripped result is a
	 * single line.
	 */
	public static String getEncodedIMEI(Context context) {
		if (encodedDeviceId == null) {
			String deviceId = getDeviceIMEI(context);
			// A null or empty id is cached as "", so the device id is not requested again in this
			// process even if it later becomes available.
			if (deviceId == null || deviceId.length() == 0) {
				encodedDeviceId = "";
			} else {
				try {
					byte[] data = deviceId.getBytes("utf-8");
					data = BusinessUtil.encrypt(data);
					encodedDeviceId = new String(Base64.encode(data,
							Base64.DEFAULT), "utf-8");
					// The regex removes runs of \n or \r\n anywhere in the text, including the
					// trailing newline that Base64.DEFAULT adds.
					encodedDeviceId = encodedDeviceId.replaceAll("(\r?\n)+", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encodedDeviceId;
	}

	/**
	 * Looks up the channel in order: the static field, then the "pref_channel_id" preference, then
	 * the first line of the bundled config asset; a decoded value is saved to preferences. Any
	 * failure, including a missing asset, an undecodable line or a line with no "=", ends in
	 * "unknown". That value is cached in memory but not stored, so the next process tries the
	 * asset again.
	 */
	public static String getChannelId(Context context) {

		synchronized (channelLock) {
			if (channelId == null) {
				NineGameClientApplication app = NineGameClientApplication.getInstance();
				channelId = app.getDeviceSharedPreferences().getString("pref_channel_id", null);
				if (channelId == null) { // 默认取assets/UCGameConfig.ini中的内容
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(
								context.getAssets().open("UCGameConfig.ini")));
						String line = reader.readLine();
						if (line != null) {
							synchronized (decodeLock) {
								// The decoding matches decryptInPlace: the bytes are decrypted in
								// place, then the payload is taken from offset 8 with length
								// b.length - 10, dropping 8 leading and 2 trailing bytes. For a
								// 30-byte buffer the payload is bytes 8 through 27.
								byte[] b = Base64.decode(line, Base64.DEFAULT);
								CryptoUtil.decrypt(b, cryptoKey);
								String str = new String(b, 8, b.length - 10);
								// The payload has the form name=value, and only the text between
								// the first and second "=" is kept. With no "=", index 1 is out of
								// bounds and the catch below leaves channelId null.
								channelId = str.split("=")[1];
							}

							app.getDeviceSharedPreferences().edit()
									.putString("pref_channel_id",
											channelId).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
							}
						}
					}
					// This fallback guarantees a non-null return.
					if (channelId == null) {
						channelId = "unknown";
					}
				}
			}
			return channelId;
		}
	}

	/**
	 * Reads the channel value from another apk's config asset rather than from this app's. Returns
	 * "" for a missing file, for a path not ending in ".apk" (compared case-insensitively), or for
	 * any failure to open or decode the asset. Nothing is cached.
	 */
	public static String getApkChannelId(File f) {
		String channelId = "";
		InputStream is = null;
		InputStreamReader reader = null;
		BufferedReader bReader = null;
		Object assetMag = null;
		String filePath = f.getAbsolutePath();
		if (!f.exists() || !filePath.toLowerCase().endsWith(".apk")) {
			return channelId;
		}
		try {
			// an AssetManager pointed at the apk reads its assets
			Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
			// AssetManager's no-argument constructor and addAssetPath are not public API, so both
			// are reached through reflection.
			assetMag = assetMagCls.newInstance();
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", String.class);
			assetMag_addAssetPathMtd.invoke(assetMag, filePath);
			is = ((AssetManager) assetMag).open("UCGameConfig.ini");
			reader = new InputStreamReader(is);
			bReader = new BufferedReader(reader);
			String line = bReader.readLine();
			if (line != null) {
				// Same decode as in getChannelId, under the same lock.
				synchronized (decodeLock) {
					byte[] b = Base64.decode(line, Base64.DEFAULT);
					CryptoUtil.decrypt(b, cryptoKey);
					String str = new String(b, 8, b.length - 10);
					channelId = str.split("=")[1];
				}
			}
		} catch (Exception e) {
			// Every exception, including reflection failures, lands here and is logged as a
			// missing config asset.
			Logger.warn("app " + f + " have no UCGameConfig.ini");
		} finally {
			JsonUtil.closeQuietly(bReader);
			JsonUtil.closeQuietly(is);
			JsonUtil.closeQuietly(reader);
			// The AssetManager is closed here because this method created it and no Resources
			// object owns it.
			if (assetMag != null) {
				((AssetManager) assetMag).close();
			}
			System.gc();
		}
		return channelId;
	}

	// placeholder, the real 16-value key goes here
	static int[] cryptoKey = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Uses the same cryptoKey as the channel decoding, so any change to the key affects both
	 * paths.
	 */
	public static byte[] encrypt(byte[] config) {
		return CryptoUtil.encrypt(5, config, cryptoKey);
	}

	// decrypts in place and returns the offset and length of the payload
	public static synchronized int[] decryptInPlace(byte[] b) {
		// For a 30-byte array the result is {8, 20}, which matches the slicing used by the channel
		// readers. The method locks on the class monitor, which is separate from decodeLock.
		CryptoUtil.decrypt(b, cryptoKey);
		return new int[] { 8, b.length - 10 };
	}

	/**
	 * Appends space-separated tokens such as " ve/<version> si/<session> ch/<channel>" to the
	 * caller's builder. The version comes from PackageUtil rather than from getVersionName, and
	 * the ch/ token triggers the lazy channel load.
	 */
	public static void appendUserAgent(Context ctx, StringBuilder sb) {
		sb.append("NineGameClient/android");
		sb.append(" ve/").append(
				PackageUtil.getVersionName(ctx));
		sb.append(" si/").append(NineGameClientApplication.getInstance().getSessionId());
		sb.append(" ch/").append(BusinessUtil.getChannelId(ctx));
		sb.append(" ss/").append(JsonUtil.getScreenSize(ctx));
		sb.append(" nt/").append(NetworkMonitor.getNetworkType().getName());
	}

	/**
	 * Starts from the application's base user agent, or from UserAgentUtils when that is empty,
	 * then appends "; " and the client tokens. The WebView therefore still reports the platform
	 * agent first.
	 */
	private static void setUserAgent(WebSettings settings) {
		NineGameClientApplication app = NineGameClientApplication.getInstance();
		String userAgent = NineGameClientApplication.getInstance().getBaseUserAgent();
		String baseUserAgent = TextUtils.isEmpty(userAgent) ? cn.ixlenia.lib.datadroid.d.UserAgentUtils
				.get(NineGameClientApplication.getInstance()) : userAgent;
		StringBuilder sb = new StringBuilder(baseUserAgent).append("; ");
		BusinessUtil.appendUserAgent(app, sb);

		settings.setUserAgentString(sb.toString());
	}

	/**
	 * Applies the client's fixed WebView setup. Call it before loading any URL so that the user
	 * agent and cache settings apply to the first request.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(16)
	public static void initWebView(WebView web) {
		WebSettings settings = web.getSettings();

		BusinessUtil.setUserAgent(settings);

		// The enable call is wrapped in try, so a failure is only printed and the remaining
		// settings are still applied.
		if (!settings.getJavaScriptEnabled()) {
			try {
				settings.setJavaScriptEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Cached resources are used whenever they are present, even if expired, and the network is
		// used only on a cache miss.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The application cache and the database path both live under the app's private files dir,
		// in "webcache" and "localstorage".
		settings.setAppCachePath(web.getContext().getFilesDir() + "/webcache");
		settings.setAppCacheEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLightTouchEnabled(false);

		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(web.getContext().getFilesDir()
				+ "/localstorage");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		settings.setSavePassword(false);

		web.setHorizontalScrollBarEnabled(false);
		web.setScrollbarFadingEnabled(true);
		web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// setLayerType exists from API 11; the WebView is drawn in a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private static File apksDir;

	/**
	 * Unlike the other directory getters, this one has no internal-storage fallback and returns
	 * null when external storage is unavailable, so callers must check. The chosen path is cached,
	 * but mkdirs runs on every call, so a deleted directory is recreated.
	 */
	public static File getApksDir(Context context) {
		if (apksDir == null) {
			File f = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				return null;
			}
			f.mkdirs();
			apksDir = new File(f, "apks");
		}
		apksDir.mkdirs();
		return apksDir;
	}

	private static File imagesDir;

	/**
	 * The image and upgrade directory getters below share one pattern: use the external downloads
	 * dir, or files/cache when that is unavailable, add a fixed subfolder, cache the File, and
	 * recreate the directory on every call.
	 */
	public static File getImagesDir(Context context) {
		if (imagesDir == null) {
			File f = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			imagesDir = new File(f, "images");
		}
		imagesDir.mkdirs();
		return imagesDir;
	}

	private static File commonGameImagesDir;

	public static File getCommonGameImagesDir(Context context) {
		if (commonGameImagesDir == null) {
			File f = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			commonGameImagesDir = new File(f, "commongameimages");
		}
		commonGameImagesDir.mkdirs();
		return commonGameImagesDir;
	}

	private static File packetImagesDir;

	public static File getPacketImagesDir(Context context) {
		if (packetImagesDir == null) {
			File f = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			packetImagesDir = new File(f, "packetimages");
		}
		packetImagesDir.mkdirs();
		return packetImagesDir;
	}

	private static File favImagesDir;

	public static File getFavImagesDir(Context context) {
		if (favImagesDir == null) {
			File f = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			favImagesDir = new File(f, "fav_images");
		}
		favImagesDir.mkdirs();
		return favImagesDir;
	}

	private static File giftImagesDir;

	public static File getGiftImagesDir(Context context) {
		if (giftImagesDir == null) {
			File f = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			giftImagesDir = new File(f, "gift_images");
		}
		giftImagesDir.mkdirs();
		return giftImagesDir;
	}

	private static File webImagesDir;

	/**
	 * Uses the external cache dir rather than the downloads dir; copyWebCachedGiftImage and the
	 * icon loaders read files from here and copy them elsewhere.
	 */
	public static File getWebImagesDir(Context context) {
		if (webImagesDir == null) {
			File f = context.getExternalCacheDir();
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			webImagesDir = new File(f, "webimages");
		}
		webImagesDir.mkdirs();
		return webImagesDir;
	}

	private static File upgradeDir;

	public static File getUpgradeDir(Context context) {
		if (upgradeDir == null) {
			File f = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (f == null) {
				f = new File(context.getFilesDir(), "cache");
			}
			f.mkdirs();
			upgradeDir = new File(f, "upgrade");
		}
		upgradeDir.mkdirs();
		return upgradeDir;
	}

	/**
	 * Neither crash directory is cached; each call builds the File and calls mkdirs again.
	 */
	public static File getCrashDir(Context context) {
		File crashDir = new File(context.getExternalCacheDir(), "crash");
		crashDir.mkdirs();
		return crashDir;
	}

	public static File getJniCrashDir(Context context) {
		File crashDir = new File(context.getExternalCacheDir(), "jnicrash");
		crashDir.mkdirs();
		return crashDir;
	}

	/**
	 * Plain concatenation with no separator: for example, (12, "abc") gives "12abc".
	 */
	public static String buildIconKey(final int iconid, final String title) {
		StringBuilder sb = new StringBuilder();
		sb.append(iconid);
		sb.append(title);
		return sb.toString();
	}

	public static String copyWebCachedGiftImage(final String url) {
		NineGameClientApplication app = NineGameClientApplication.getInstance();
		String path = getWebImagesDir(app).getAbsolutePath();
		URI aURI = URI.create(url);
		String segString = aURI.getPath();
		final int index = segString.lastIndexOf('/');
		String retPath = "";
		if (-1 == index) {
			return retPath;
		}
		// fileName keeps its leading "/", so appending it to a directory path yields a child path.
		String fileName = segString.substring(index);
		String filePath = path + fileName;
		if (NativeUtil.fileExists(filePath)) {
			retPath = getGiftImagesDir(app) + fileName;
			JsonUtil.copyFile(filePath, retPath);
		} else {
			// Tries again with a variant name. Without a '-', every '.' gets "_" in front of it
			// ("/b.png" becomes "/b_.png"); with a '-', all underscores are removed ("/a-b_.png"
			// becomes "/a-b.png").
			if (fileName.indexOf('-') == -1) {
				fileName = fileName.replace(".", "_.");
			} else {
				fileName = fileName.replace("_", "");
			}
			filePath = path + fileName;
			if (NativeUtil.fileExists(filePath)) {
				retPath = getGiftImagesDir(app) + fileName;
				JsonUtil.copyFile(filePath, retPath);
			}
		}
		return retPath;
	}

	/**
	 * Tries three sources in order, each decoded down to the game icon dimension. First the common
	 * game image file, then a web-cached copy, which is copied into the common dir first so the
	 * next call hits the first source, and finally a download into the common dir. Returns null
	 * for an empty URL, a URL path without '/', or when every source fails.
	 */
	private static Bitmap loadGameIcon(Context context, String iconUrl) {
		Bitmap bitmap = null;
		Logger.debug("iconUrl: " + iconUrl);
		if (!TextUtils.isEmpty(iconUrl)) {
			int iconSize = context.getResources()
					.getDimensionPixelSize(R.dimen.game_icon_width_height);
			Logger.debug("mIconWidthAndHeight: " + iconSize);
			URI aURI = URI.create(iconUrl);
			String segString = aURI.getPath();
			final int index = segString.lastIndexOf('/');
			if (0 > index) {
				return bitmap;
			}
			String fileName = segString.substring(index);
			String destPath = getCommonGameImagesDir(context) + fileName;
			Logger.debug("destPath: " + destPath);
			if (NativeUtil.fileExists(destPath)) {
				bitmap = BitmapDecoder.decodeSampledBitmapFromFileName(destPath, iconSize,
						iconSize);
				Logger.debug("decodeSampledBitmapFromFileName: " + bitmap);
			} else {
				String webCachedIcon = getWebImagesDir(context).getAbsolutePath() + fileName;
				Logger.debug("webCachedIcon: " + webCachedIcon);
				if (NativeUtil.fileExists(webCachedIcon)) {
					JsonUtil.copyFile(webCachedIcon, destPath);
					bitmap = BitmapDecoder.decodeSampledBitmapFromFileName(destPath,
							iconSize, iconSize);
					Logger.debug("copyFile decodeSampledBitmapFromFileName: "
							+ bitmap);
				} else if (NetworkMonitor.getNetworkType() != NetworkInfo.UNAVAILABLE) {
					boolean success = ApkDownloader.downloadFile(iconUrl, new File(destPath),
							null);
					Logger.debug("downloadFile success: " + success);
					if (success) {
						bitmap = BitmapDecoder.decodeSampledBitmapFromFileName(destPath,
								iconSize, iconSize);
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Serves the icon from the shared memory cache under "gameIcon"+gameId, evicting entries whose
	 * bitmap was recycled; otherwise it loads the icon through loadGameIcon and caches the result.
	 * Any exception or miss falls back to the default icon resource.
	 */
	public static Bitmap getGameIcon(Context context, String iconUrl, String gameId) {
		Bitmap icon = null;
		try {
			DrawableCache imageCache = NineGameClientApplication.getInstance().getImageCache();
			String key = "gameIcon" + gameId;
			Logger.debug("key: " + key);
			BitmapDrawable iconDrawable = imageCache
					.get(key);
			Logger.debug("iconDrawable: " + iconDrawable);
			// A recycled bitmap cannot be drawn, so such an entry is removed and reloaded rather
			// than returned.
			if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
				icon = iconDrawable.getBitmap();
			} else {
				if (iconDrawable != null) {
					imageCache.remove(key);
				}
				icon = BusinessUtil.loadGameIcon(context, iconUrl);
				Logger.debug("icon: " + icon);
				if (icon != null) {
					imageCache.put(key, new CachedBitmapDrawable(context.getResources(), icon));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (icon == null) {
			icon = ((BitmapDrawable) context.getResources().getDrawable(
					R.drawable.default_icon_9u)).getBitmap();
		}
		return icon;
	}

	/**
	 * Same cache pattern, keyed by the resource id as text. Unlike the icon getters, it returns
	 * null when decoding fails.
	 */
	public static Bitmap getResourceBitmap(Context ctx, int resid) {
		Bitmap icon = null;
		try {
			DrawableCache imageCache = NineGameClientApplication.getInstance().getImageCache();
			String key = String.valueOf(resid);
			BitmapDrawable iconDrawable = imageCache
					.get(key);
			if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
				icon = iconDrawable.getBitmap();
			} else {
				if (iconDrawable != null) {
					imageCache.remove(key);
				}
				Resources res = ctx.getResources();
				icon = BitmapFactory.decodeResource(res, resid);
				if (icon != null) {
					imageCache.put(key, new CachedBitmapDrawable(res, icon));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * Removes only the entry stored under exactly this key.
	 */
	public static void removeFromImageCache(String packageName) {
		DrawableCache cache = NineGameClientApplication.getInstance().getImageCache();
		cache.remove(packageName);
	}

	/**
	 * Looks in the memory cache with a disk fallback only; it never copies from the web cache and
	 * never downloads. Rounded and plain icons use different key prefixes, and the plain key is
	 * the same one getGameIcon uses, so either method can fill the cache for the other.
	 */
	public static Bitmap getCachedGameIcon(Context context, String iconUrl, String gameId,
			boolean hasRounded) {
		Bitmap icon = null;
		try {
			DrawableCache imageCache = NineGameClientApplication.getInstance().getImageCache();
			String key = (hasRounded ? "roundGameIcon" : "gameIcon") + gameId;
			Logger.debug("key: " + key);
			BitmapDrawable iconDrawable = imageCache
					.get(key);
			Logger.debug("iconDrawable: " + iconDrawable);
			if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
				icon = iconDrawable.getBitmap();
			} else if (!TextUtils.isEmpty(iconUrl)) {
				int iconSize = context.getResources()
						.getDimensionPixelSize(R.dimen.game_icon_width_height);
				Logger.debug("mIconWidthAndHeight: " + iconSize);
				URI aURI = URI.create(iconUrl);
				String segString = aURI.getPath();
				final int index = segString.lastIndexOf('/');
				String fileName = segString.substring(index);
				String destPath = getCommonGameImagesDir(context) + fileName;
				Logger.debug("destPath: " + destPath);
				if (NativeUtil.fileExists(destPath)) {
					icon = BitmapDecoder.decodeSampledBitmapFromFileName(destPath,
							iconSize, iconSize);
				}
				if (icon != null) {
					// Rounding happens before caching, so later calls under the "roundGameIcon"
					// key get the rounded bitmap.
					if (hasRounded) {
						int roundRadius = context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.mygame_draw_round_rect);
						icon = BitmapDecoder.toRoundedBitmap(icon,
								roundRadius, iconSize,
								iconSize, true);
					}
					Logger.debug("addToMemoryCache");
					imageCache.put(key, new CachedBitmapDrawable(context
							.getResources(), icon));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (icon == null) {
			icon = ((BitmapDrawable) context.getResources().getDrawable(
					R.drawable.default_icon_9u)).getBitmap();
		}
		return icon;
	}

	/**
	 * Returns the stored start-up time in milliseconds, or the current time when none is stored or
	 * the stored value is 0.
	 */
	public static long getClientStartUpLastTime() {
		NineGameClientApplication app = NineGameClientApplication.getInstance();
		long pre_key_client_start_up_last_time = app.getDeviceSharedPreferences().getLong(
				"pre_key_client_start_up_last_time", 0);
		if (pre_key_client_start_up_last_time == 0) {
			pre_key_client_start_up_last_time = new Date().getTime();
		}
		return pre_key_client_start_up_last_time;
	}

	/**
	 * Maps a page type to a page id and dispatches a SWITCH_PAGE event carrying a PageRequest.
	 * Unmapped types become a SWITCH_INDEX event carrying a 0-based tab index. When pageType is
	 * null, it is derived from the url's query, which yields "common" when absent.
	 */
	public static void switchToPage(String pageType, JSONObject h5Params, String url) {
		Logger.debug(String.format(
				"BusinessUtil.switchToPage pageType:%s, h5Params:%s, url:%s",
				new Object[] { pageType, h5Params, url }));
		if (pageType == null) {
			pageType = getPageType(url, null,
					null);
		}
		if (pageType == null) {
			return;
		}
		// tabIndex从1开始
		int tabIndex = 0;
		PageIds pageid = null;
		Boolean needLogin = null;
		EventType eventType = null;
		String subUrl = null;
		// Types with a subUrl can build their URL from h5Params when no url is given. Types
		// without one pass the url, or failing that the needLogin flag, as the request object.
		if ("game_detail".equals(pageType)) {
			pageid = PageIds.PAGE_ID_GAME_DETAIL;
			subUrl = "/game/detail.html";
		} else if ("game_article".equals(pageType)) {
			pageid = PageIds.PAGE_ID_SPECIAL_DOWNLOAD;
		} else if ("category_detail".equals(pageType)) {
			pageid = PageIds.PAGE_ID_CATEGORY_DETAIL;
			subUrl = "/category/detail.html";
		} else if ("collection_crack".equals(pageType)) {
			pageid = PageIds.PAGE_ID_KEYWORDS_DETAIL;
			subUrl = "/collection/crack.html";
		} else if ("search".equals(pageType)) {
			pageid = PageIds.PAGE_ID_SEARCH_RESULT;
			subUrl = "/search.html";
		} else if ("game_event".equals(pageType)) {
			pageid = PageIds.PAGE_ID_GAME_CALENDAR_PAGE;
			subUrl = "/netgame/event.html";
		} else if ("pkg_manager".equals(pageType)) {
			pageid = PageIds.PAGE_ID_SPACE_MANAGER;
		} else if ("mygift".equals(pageType)) {
			pageid = PageIds.PAGE_ID_MY_GIFT;
			needLogin = true;
		} else if ("interested".equals(pageType)) {
			pageid = PageIds.PAGE_ID_MY_INSTERESTED_GAME;
			needLogin = true;
		} else if ("favorite".equals(pageType)) {
			pageid = PageIds.PAGE_ID_FAVORITE;
		} else if ("feedback".equals(pageType)) {
			pageid = PageIds.PAGE_ID_FEEDBACK;
		} else if ("about".equals(pageType)) {
			pageid = PageIds.PAGE_ID_ABOUT;
		} else if ("common".equals(pageType)) {
			pageid = PageIds.PAGE_ID_SPECIAL;
		} else if ("fullscreen".equals(pageType)) {
			// A fullscreen url that is neither local nor http leaves pageid null, so the request
			// falls through to the SWITCH_INDEX branch.
			if (url.startsWith("file://") || url.startsWith("/")) {
				pageid = PageIds.PAGE_ID_FULLSCREEN_COMMON;
			} else if (url.startsWith("http")) {
				pageid = PageIds.PAGE_ID_FULLSCREEN_REMOTE;
			}
		} else if ("setting".equals(pageType)) {
			pageid = PageIds.PAGE_ID_SETTINGS_PAGE;
		} else if ("remote".equals(pageType)) {
			pageid = PageIds.PAGE_ID_REMOTE;
		} else if ("gift".equals(pageType)) {
			pageid = PageIds.PAGE_ID_GIFT;
			subUrl = "/gift.html";
		} else if ("forum".equals(pageType)) {
			pageid = PageIds.PAGE_ID_FORUM;
			subUrl = "/forum.html";
		} else if ("browser".equals(pageType)) {
			// "browser" reuses the forum page id but has no subUrl, so it can only navigate to an
			// explicit url.
			pageid = PageIds.PAGE_ID_FORUM;
		}

		if (pageid != null) {
			eventType = EventType.SWITCH_PAGE;
		} else {
			eventType = EventType.SWITCH_INDEX;
		}
		int preIndex = -1;
		Object obj = null;
		if (pageid != null) {
			if (!TextUtils.isEmpty(url)) {
				// Relative paths are resolved against the html root, so "/gift.html" becomes the
				// root followed by "/gift.html"; absolute URLs pass through unchanged.
				if (url.startsWith("/")) {
					url = new StringBuilder()
							.append(PageJumper
									.getHtmlRootUrl(NineGameClientApplication
											.getInstance())).append(url).toString();
					Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> url:"
							+ url);
				}
				obj = url;
			} else if (subUrl != null) {
				// The query is built from h5Params, so {"id":"7"} gives "?id=7"; null or empty
				// params add nothing.
				String urlParamtersString = toQueryString(h5Params);
				url = new StringBuilder()
						.append(PageJumper.getHtmlRootUrl(NineGameClientApplication.getInstance()))
						.append(subUrl)
						.append(urlParamtersString == null ? "" : urlParamtersString)
						.toString();
				obj = url;
			} else {
				// With neither a url nor a subUrl, the request object is needLogin, which is null
				// for most types and true for mygift and interested.
				obj = needLogin;
			}
		} else {
			if (eventType == EventType.SWITCH_INDEX) {
				// The tabIndex in h5Params is 1-based with a default of 1, so a missing value
				// selects tab 0 and tabIndex 3 selects tab 2.
				preIndex = h5Params == null ? 1 : JsonUtil.getInt(h5Params, "tabIndex", 1);
				tabIndex = preIndex - 1;
				NineGameClientApplication
						.getInstance()
						.getEventDispatcher()
						.dispatch(eventType,
								new SwitchIndexEvent(pageid, pageType, tabIndex),
								3);
				return;
			}
		}

		NineGameClientApplication
				.getInstance()
				.getEventDispatcher()
				.dispatch(eventType, new PageRequest(pageid, obj), 3);
	}

	/**
	 * Page type precedence is "target" in orignalJsonObj first, then "pageType" from h5Params, or
	 * from the url's own query when h5Params is null. The url must contain the text "pageType" for
	 * the second step to run at all, so a null url means h5Params is ignored. Defaults to
	 * "common".
	 */
	public static String getPageType(String url, JSONObject h5Params,
			JSONObject orignalJsonObj) {
		String pageType = null;
		try {
			if (orignalJsonObj != null && orignalJsonObj.has("target")) {
				pageType = orignalJsonObj.getString("target");
			} else {
				if (url != null && url.contains("pageType")) {
					JSONObject parameters = null;
					if (h5Params == null) {
						parameters = BusinessUtil.parseQueryParams(url);
					} else {
						parameters = h5Params;
					}
					if (parameters != null
							&& parameters.has("pageType")) {
						pageType = parameters.getString("pageType");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pageType == null ? "common" : pageType;
	}

	/**
	 * tabIndex is 0-based here, and -1 means no tab. It is sent as a 1-based "tabIndex" that
	 * switchToPage converts back, so tab 2 travels as 3 and comes back as 2.
	 */
	public static void switchToTabPage(final String pageType, int tabIndex,
			final String mappingUrl, JSONObject parameters) {
		Logger.debug(String
				.format("BusinessUtil.switchToPage pageType:%s,tabIndex:%d, mappingUrl:%s, params:%s",
						new Object[] { pageType, tabIndex, mappingUrl,
								parameters }));

		JSONObject h5Params = null;
		if (tabIndex != -1) {
			h5Params = new JSONObject();
			JsonUtil.putInt(h5Params, "tabIndex", tabIndex + 1);
		}

		String url = null;
		// Without a mappingUrl, the url stays null and navigation depends only on pageType and the
		// tab index.
		if (mappingUrl != null) {
			String urlParamtersString = toQueryString(parameters);
			url = new StringBuilder()
					.append(PageJumper.getHtmlRootUrl(NineGameClientApplication
							.getInstance())).append(mappingUrl)
					.append(urlParamtersString == null ? "" : urlParamtersString)
					.toString();
		}
		switchToPage(pageType, h5Params, url);
	}

	/**
	 * Splits the query into a flat JSONObject of decoded string values: "a=1&b&c=x%20y" gives
	 * {"a":"1","c":"x y"}. Pairs without '=' are dropped, a repeated name keeps its last value,
	 * and a url with no '?' gives null.
	 */
	public static JSONObject parseQueryParams(String url) {
		String quries = getQueryString(url);

		if (quries == null) {
			return null;
		}

		JSONObject parameter = new JSONObject();
		final int queriesLength = quries.length();

		int start = 0;
		do {
			int next = quries.indexOf('&', start);

			int end = (next == -1 ? queriesLength : next);

			int separator = quries.indexOf('=', start);
			// An '=' beyond this pair's '&' belongs to a later pair, so this pair is treated as
			// having none.
			if (separator > end || separator == -1) {
				separator = end;
			}

			if (separator != end) {
				String name = quries.substring(start, separator);
				// Only the value is URI-decoded; the name is stored raw.
				String value = Uri.decode(quries.substring(separator + 1, end));

				try {
					parameter.put(name, value);
				} catch (JSONException e) { // ignore
				}
			}

			// A query ending in '&' stops here because start reaches the length. An empty query
			// string still makes one pass, with end at 0, and adds nothing.
			start = end + 1;
		} while (start < queriesLength);

		return parameter;
	}

	public static String getQueryString(String url) {
		String quries = null;

		int qBegin = -1;

		if (url != null) {

			int aMark = url.indexOf(':');

			qBegin = url.indexOf("?", aMark);

			if (qBegin != -1) {
				int exMarkIndex = url.indexOf('#', aMark);
				if (exMarkIndex < qBegin) {
					quries = url.substring(qBegin + 1);
				} else {
					quries = url.substring(qBegin + 1, exMarkIndex);
				}
			}
		}
		return quries;
	}

	public static String appendParams(Map urlMap, String url) {
		String jumpUrl = url;
		if (urlMap != null && urlMap.size() > 0) {
			int aMark = url.indexOf(':');
			final int exMarkIndex = url.indexOf('#', aMark);
			final int qBegin = url.indexOf("?", aMark);
			String exPart = "";
			// Testing exMarkIndex > 0 rather than != -1 means a '#' at index 0 is treated as no
			// fragment.
			if (exMarkIndex > 0) {
				exPart = url.substring(exMarkIndex);
				url = url.substring(0, exMarkIndex);
			}
			StringBuilder sb = new StringBuilder(url);
			if (qBegin == -1 || (exMarkIndex > 0 && qBegin > exMarkIndex)) {
				sb.append('?');
			} else {
				sb.append("&");
			}
			Set set = urlMap.keySet();
			Iterator it = set.iterator();
			int i = 0;
			int size = set.size();
			while (it.hasNext()) {
				String name = (String) it.next();
				String value = (String) urlMap.get(name);
				sb.append(name + "=" + value);
				if (i < size - 1) {
					sb.append('&');
				}
				i++;
			}
			jumpUrl = sb.toString() + exPart;
		}

		return jumpUrl;
	}

	/**
	 * Builds "?name=value&..." from the object's keys in its iteration order, so {"a":"1","b":"2"}
	 * gives "?a=1&b=2". Returns null for a null or empty object, and values are not encoded.
	 */
	public static String toQueryString(JSONObject json) {
		StringBuilder sb = null;
		String urlParameString = null;
		if (json != null && json.length() > 0) {
			sb = new StringBuilder("?");
			Iterator it = json.keys();
			while (it.hasNext()) {
				String name = (String) it.next();
				try {
					sb.append(name + "=" + json.getString(name) + "&");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (sb != null) {
			urlParameString = sb.toString();
		}
		// Drops the trailing '&' left by the loop.
		return urlParameString != null && urlParameString.endsWith("&") ? urlParameString
				.substring(0, urlParameString.length() - 1) : urlParameString;
	}

	/** Enters a web game: its server url opens in the in-app browser. */
	public static void enterWebGame(String serverUrl) {
		// With a null h5Params, the server url itself becomes the request object, prefixed with
		// the html root only when it starts with '/'.
		switchToPage("browser", null, serverUrl);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context rather than from an activity. If no app handles the url, startActivity throws
	 * ActivityNotFoundException to the caller.
	 */
	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NineGameClientApplication.getInstance().startActivity(intent);
	}

	/**
	 * Selects the page and slides the indicator by a fixed step per position, with leftMargin =
	 * position * deltaX + indicatorMarginLeft; position 2 with step 120 and margin 10 gives 250.
	 * The cast requires the indicator's layout params to be MarginLayoutParams.
	 */
	private static void moveIndicator(int position, ViewPager viewPager,
			View indicatorView, int indicatorMarginLeft, int deltaX) {
		viewPager.setCurrentItem(position);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicatorView
				.getLayoutParams();
		params.leftMargin = position * deltaX + indicatorMarginLeft;
		indicatorView.requestLayout();
	}

	/**
	 * Moves both the pager and the indicator to currentItem. rbs is indexed by the pager's current
	 * item, so it needs at least as many buttons as there are pages.
	 */
	public static void switchTab(int currentItem, ViewPager viewPager, View view,
			int indicatorInitMargin, int chgDelta, RadioButton[] rbs) {
		if (rbs[viewPager.getCurrentItem()].isChecked()) {
			rbs[viewPager.getCurrentItem()].setChecked(true);
		}
		moveIndicator(currentItem, viewPager, view, indicatorInitMargin,
				chgDelta);
	}

	/**
	 * Returns a 0-based tab from the url's 1-based "tabIndex". A url with no query gives 0, a
	 * query without tabIndex gives 0, and tabIndex=3 gives 2.
	 */
	public static int getTabIndex(String url) {
		JSONObject parameters = parseQueryParams(url);
		int preIndex = 0;
		try {
			if (parameters != null) {
				preIndex = JsonUtil.getInt(parameters, "tabIndex", 1);
				preIndex = preIndex - 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return preIndex;
	}

	/**
	 * Creates the tab at currentIndex lazily with the default client and config, then loads
	 * urls[currentIndex] on every call, so revisiting a tab reloads it.
	 */
	public static void loadTab(int currentIndex, BrowserTab[] tabs,
			String[] urls, Context context) {
		if (tabs[currentIndex] == null) {
			tabs[currentIndex] = new BrowserTab(context,
					new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
		}
		tabs[currentIndex].loadUrl(urls[currentIndex]);
	}

	/**
	 * Wraps the "gameInfo" of data in a new object and lets StatHelper add stat info from
	 * apiResponse. On failure, the partly built object is returned rather than null.
	 */
	public static JSONObject buildGameInfoWithStat(JSONObject data,
			JSONObject apiResponse) {
		JSONObject result = new JSONObject();
		try {
			result.put("gameInfo", data.getJSONObject("gameInfo"));
			StatHelper.appendStatInfo(result, apiResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the stored play-order map as JSON, or an empty object when nothing is stored or the
	 * text does not parse; it never returns null.
	 */
	public static JSONObject getPlayGameSort() {
		NineGameClientApplication app = NineGameClientApplication.getInstance();
		SharedPreferences deviceSharedPreferences = app.getDeviceSharedPreferences();
		String preferenceValue = deviceSharedPreferences.getString(
				"prefs_key_play_game_sort", "");
		JSONObject sortJSON = new JSONObject();
		if (preferenceValue != null && !"".equals(preferenceValue)) {
			try {
				sortJSON = new JSONObject(preferenceValue);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sortJSON;
	}

	/**
	 * Reads, modifies and rewrites the whole stored map. When isAdd is true it puts gameId ->
	 * {"lastPlayTime": time}, replacing any earlier entry; otherwise it removes gameId. The result
	 * is written synchronously with commit.
	 */
	public static void updatePlayGameSort(String gameId, long time, boolean isAdd) {
		JSONObject obj = getPlayGameSort();
		try {
			if (obj != null) {
				if (isAdd) {
					JSONObject valueJSON = new JSONObject();
					valueJSON.put("lastPlayTime", time);
					obj.put(gameId, valueJSON);
				} else {
					obj.remove(gameId);
				}
				NineGameClientApplication app = NineGameClientApplication.getInstance();
				SharedPreferences deviceSharedPreferences = app.getDeviceSharedPreferences();
				deviceSharedPreferences
						.edit()
						.putString("prefs_key_play_game_sort",
								obj.toString()).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean isWithinSevenDays(long time) {
		boolean isShow = true;
		// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the long literal keeps the product in long
		// arithmetic.
		long sevenDay = 7L * 24 * 60 * 60 * 1000;
		long lastTime = time + sevenDay;
		// The comparison is strictly greater, so a time exactly seven days before now counts as
		// outside the window.
		if (lastTime > System.currentTimeMillis()) {
			isShow = true;
		} else {
			isShow = false;
		}
		return isShow;
	}

	/**
	 * Reshapes a raw gift response into the gameInfo layout used for downloads, reading only the
	 * first column and its first data fragment. The output holds gameInfo.key {gameId, pkgName,
	 * versionCode, pkgId}, gameInfo.base with name, icon, flags and category, and gameInfo.pkg.apk
	 * with the package fields. Any missing field or array causes a JSONException and a null
	 * return.
	 */
	public static JSONObject convertGiftGameInfo(JSONObject rawGiftInfoJSON) {
		JSONObject downloadGiftInfoJSON = null;
		try {
			JSONObject dataFragJson = rawGiftInfoJSON.getJSONArray("column_ary")
					.getJSONObject(0).getJSONArray("data_frag")
					.getJSONObject(0);
			JSONObject gameInfoJSON = dataFragJson.getJSONObject("game");
			JSONObject packageInfoJSON = dataFragJson.getJSONObject("gpkg");

			downloadGiftInfoJSON = new JSONObject();
			JSONObject gameInfoParent = new JSONObject();
			JSONObject gameKeyInfo = new JSONObject();
			JSONObject gameBaseInfo = new JSONObject();
			JSONObject apkPkgInfo = new JSONObject();
			JSONObject pkg = new JSONObject();

			gameInfoParent.put("key", gameKeyInfo);
			gameInfoParent.put("base", gameBaseInfo);
			gameInfoParent.put("pkg", apkPkgInfo);
			apkPkgInfo.put("apk", pkg);

			int gameId = gameInfoJSON.getInt("id");
			gameKeyInfo.put("gameId", gameId);
			gameBaseInfo.put("gameId", gameId);
			gameBaseInfo.put("gameName", gameInfoJSON.getString("name"));
			gameBaseInfo.put("gameIcon", gameInfoJSON.getString("logourl"));
			gameBaseInfo.put("isSimple", gameInfoJSON.getBoolean("issimple"));
			gameBaseInfo.put("category", gameInfoJSON.getString("category"));

			String pkgName = packageInfoJSON.getString("packageName");
			gameKeyInfo.put("pkgName", pkgName);
			pkg.put("pkgName", pkgName);
			pkg.put("versionName", packageInfoJSON.getString("versionName"));
			// The source field orgVersionCode becomes versionCode in both pkg and key; downUrl is
			// likewise renamed downloadUrl.
			int versionCode = packageInfoJSON.getInt("orgVersionCode");
			pkg.put("versionCode", versionCode);
			gameKeyInfo.put("versionCode", versionCode);
			pkg.put("downloadUrl", packageInfoJSON.getString("downUrl"));
			pkg.put("fileSize", packageInfoJSON.getLong("fileSize"));
			int pkgId = packageInfoJSON.getInt("id");
			pkg.put("pkgId", pkgId);
			gameKeyInfo.put("pkgId", pkgId);

			// 数据包
			if (packageInfoJSON.has("dataPkgsField")) {
				// Data packages go into gameInfo.pkg.data, with datapkgInstallPath renamed
				// extractPath; when dataPkgsField is absent, no data array is added.
				JSONArray dataPackage = packageInfoJSON
						.getJSONArray("dataPkgsField");
				int dataPkgCount = dataPackage != null ? dataPackage.length()
						: 0;
				JSONArray data = new JSONArray();
				apkPkgInfo.put("data", data);
				JSONObject datapkginfo, packgeObj;
				for (int index = 0; index < dataPkgCount; index++) {
					datapkginfo = dataPackage.getJSONObject(index);
					packgeObj = new JSONObject();
					packgeObj.put("pkgId", datapkginfo.getInt("id"));
					packgeObj.put("downloadUrl",
							datapkginfo.getString("downUrl"));
					packgeObj.put("extractPath",
							datapkginfo.getString("datapkgInstallPath"));
					packgeObj.put("fileSize", datapkginfo.getLong("fileSize"));
					data.put(packgeObj);
				}
			}
			downloadGiftInfoJSON.put("gameInfo", gameInfoParent);
		} catch (JSONException e) {
			e.printStackTrace();
			downloadGiftInfoJSON = null;
		}
		return downloadGiftInfoJSON;
	}

	public static String getGooglePlayUrl(String host, Uri data) {
		String path = null;
		if (host == null) {
			host = data.getHost();
		}
		if ("details".equals(host)) {
			path = "apps/details";
		} else if ("search".equals(host)) {
			path = "search";
		} else if ("apps".equals(host)) {
			path = "apps/collection/" + data.getLastPathSegment();
		}
		StringBuilder googleServiceUrl = new StringBuilder(
				"http://play.google.com/store/").append(path);
		String quries = data.getQuery();
		if (quries != null) {
			googleServiceUrl.append("?").append(quries);
		}
		return googleServiceUrl.toString();
	}

}
