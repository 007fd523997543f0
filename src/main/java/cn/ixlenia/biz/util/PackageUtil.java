/*
 * Queries installed apps and this app's version. getInstalledPackageList sorts installed packages
 * by name, joins the names and compares that string's hashCode with a stored value, so it can skip
 * the rebuild when nothing changed. Otherwise it builds a JSON object of non-system apps with
 * version code, game id from the stored game-info preference, and channel. The other methods
 * return a cached whitelist of system package names, and this app's version code or name, or null
 * when the lookup fails.
 */
package cn.ixlenia.biz.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.content.persist.GameContentPersistence;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PackageUtil {

	/**
	 * Built lazily and shared, so any change a caller makes to the returned list is seen by later
	 * callers.
	 */
	private static ArrayList systemPackages;

	@SuppressWarnings("unchecked")
	public static ArrayList getSystemPackageWhitelist() {
		if (systemPackages == null) {
			final String[] whitelist = {
					"android",
					"com.android.mms", // for sms
					"com.android.phone", // for phone
			};
			systemPackages = new ArrayList(Arrays.asList(whitelist));
		}
		return systemPackages;
	}

	/**
	 * Returns a two-element array: element 0 is a JSON object keyed by package name, element 1 is
	 * the joined sorted package names or null. With an empty game-info preference it returns
	 * {"{}", null} without scanning packages. On any exception it logs and returns the JSON built
	 * so far, paired with null.
	 */
	public static String[] getInstalledPackageList() {
		JSONObject pkgs = new JSONObject();
		JSONObject gameInfoJsonCollection = null;
		NineGameClientApplication app = NineGameClientApplication
				.getInstance();
		try {
			gameInfoJsonCollection = new JSONObject(app.getPreferences()
					.getString(
							"pref_game_id_info",
							"{}"));
			if (gameInfoJsonCollection.length() == 0) {
				return new String[] { gameInfoJsonCollection.toString(), null };
			}

			Logger.debug("notify===gameInfoJsonCollection>>>>"
					+ gameInfoJsonCollection.toString()
					+ ",gameInfoJsonCollection.length()="
					+ gameInfoJsonCollection.length());
			final PackageManager pManager = app.getPackageManager();
			List<PackageInfo> packages = pManager
					.getInstalledPackages(0);
			// Sorting makes the joined names, and so their hash, independent of the order the
			// package manager returns.
			Collections.sort(packages, new PackageNameComparator());

			// remove ourself from list
			PackageInfo ownPackage = null;
			StringBuilder packageNames = new StringBuilder();
			String ourPkg = app.getPackageName();
			for (PackageInfo pi : packages) {
				if (ourPkg.equals(pi.packageName)) {
					ownPackage = pi;
					continue;
				}
				// Names are appended with no separator, so com.a and com.b give com.acom.b.
				packageNames.append(pi.packageName);
			}
			if (ownPackage != null) {
				packages.remove(ownPackage);
			}

			String packageList = packageNames.toString();
			int storedHash = app.getPreferences().getInt(
					"pre_key_app_list_hashcode", 0);
			Logger.debug("applist_hashcode1>>>>"
					+ storedHash);
			// A stored hash of 0 counts as none and forces a full build; this method only reads
			// the stored hash and never writes it.
			if (storedHash != 0) {
				int hash = packageList.hashCode();
				Logger.debug("applist_hashcode2>>>>"
						+ packageList);
				if (hash == storedHash) {
					// When the list is unchanged, element 0 is the still-empty {} and element 1 is
					// the name string.
					return new String[] { pkgs.toString(), packageList };
				}
			}

			Map<String, InstalledGameInfo> installedGameInfos = null;
			GameContentPersistence gameContentPersistence = NineGameClientApplication
					.getInstance().getGameContentPersistence();

			if (gameContentPersistence != null) {
				installedGameInfos = gameContentPersistence.getInstalledGameInfos();
			}
			for (PackageInfo pi : packages) {
				ApplicationInfo ai = pi.applicationInfo;
				// FLAG_SYSTEM has the bit value 1, so this equality skips system apps.
				if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
					// no system applications
					continue;
				}

				if (pi.packageName.startsWith("com.google")
					|| pi.packageName.startsWith("com.android")
					|| pi.packageName.startsWith("com.miui")) {
					continue;
				}
				JSONObject pap = new JSONObject();
				pap.put("pkgName", pi.packageName);
				pap.put("versionCode", pi.versionCode);

				String channel = null;
				if (null != installedGameInfos) {
					InstalledGameInfo installedGameInfo = installedGameInfos
							.get(pi.packageName);
					if (installedGameInfo != null) {
						channel = installedGameInfo.channel;
					}
				}

				// Packages listed in the game-info preference get its game_id and, if no stored
				// channel exists, a channel read from the APK file. All other packages get gameid
				// 0 and an empty channel when none is stored.
				if (gameInfoJsonCollection.has(pi.packageName)) {
					JSONObject gameInfoJson = gameInfoJsonCollection
							.getJSONObject(pi.packageName);
					int gameId = gameInfoJson.getInt("game_id");
					pap.put("gameid", gameId);
					if (null == channel) {
						channel = BusinessUtil.getApkChannelId(new File(
								pi.applicationInfo.sourceDir));
					}
				} else {
					pap.put("gameid", 0);
					if (null == channel) {
						channel = "";
					}
				}
				pap.put("ch", channel);
				pkgs.put(pi.packageName, pap);
			}

			return new String[] { pkgs.toString(), packageList };
		} catch (Exception e) {
			Logger.error("getPackageList exception " + e);
		}
		return new String[] { pkgs.toString(), null };
	}

	/**
	 * Returns the versionCode as a string, or null when the lookup throws.
	 */
	public static String getVersionCode(Context context) {
		String version = null;
		try {
			version = String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
		}
		return version;
	}

	public static String getVersionName(Context context) {
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return version;
	}
}
