/*
 * Groups stateless helpers that read JSON with null fallbacks, copy and delete files, format
 * sizes, percentages and times, and read screen metrics from a Context. The JSON getters accept a
 * null object or array and return the same default as a missing key, so callers can chain them
 * without checks. copyStream is the shared loop behind readStream, copyFile and
 * FileIoUtils.readText; none of them closes a stream it was handed.
 */
package cn.ixlenia.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.model.pojo.InstalledGameInfo;

/** Small shared helpers: JSON access, files, sizes and times, screen metrics. */
public final class JsonUtil {
    /**
     * One shared generator for random; java.util.Random can be used from several threads.
     */
    private static final Random RANDOM = new Random();

    private JsonUtil() {
    }

    // ---- JSON ----

    /** The game id carried in a record's extra info (a JSON object), or null. */
    public static String extractId(String extraInfo) {
        if (extraInfo == null || extraInfo.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(extraInfo);
            // gameId wins over id; a numeric value comes back as its text, so {"id":12} gives
            // "12", and an empty or absent id gives null.
            String id = json.optString("gameId", json.optString("id", ""));
            return id.length() == 0 ? null : id;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String optString(JSONObject json, String key) {
        // Passing null as the fallback makes a missing key return null instead of an empty string.
        return json == null ? null : json.optString(key, null);
    }

    public static Object opt(JSONObject json, String key) {
        return json == null ? null : json.opt(key);
    }

    public static JSONObject optJSONObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key, 0);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static int getInt(Integer value) {
        // Unboxes, mapping null to 0.
        return value == null ? 0 : value;
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // the key is never null here
        }
    }

    public static void putInt(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    /** Parses a JSON array, or gives an empty one for text that is not one. */
    public static JSONArray parseArray(String text) {
        // Any parse failure, such as text holding an object, gives an empty array rather than an
        // error.
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    public static List<InstalledGameEntry> getInstalledGames() {
        List<InstalledGameEntry> list = new ArrayList<InstalledGameEntry>();
        // Each value of the store is cast to InstalledGameInfo; the list follows the map's value
        // order.
        for (Object info : NineGameClientApplication.getInstance().getInstalledGameStore().getAll().values()) {
            list.add(new InstalledGameEntry((InstalledGameInfo) info));
        }
        return list;
    }

    // ---- streams and files ----

    /** Reads a stream's text and parses it as an integer; 0 when it is not one. */
    public static int readStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // All whitespace is removed, inside the number too, so "1 2\n" parses as 12; the
            // stream is left open.
            return Integer.parseInt(out.toString("utf-8").replaceAll("[\r\n\\s]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Writes all that is left in the stream to out; closes neither. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until end of stream.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(to);
            // Missing parent folders are created first; if that fails, opening the output throws
            // and the result is false.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(target);
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Deletes a file, or a folder with all it holds when recursive. */
    public static boolean deleteFile(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because a folder can only be deleted once empty; without recursive, a
        // non-empty folder gives false.
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        // The result reports only this file or folder, so a child that could not be removed shows
        // up as false here.
        return file.delete();
    }

    // ---- numbers, sizes and times ----

    public static int getPercent(long part, long total) {
        // Integer division truncates: 2 of 3 gives 66; a zero or negative total gives 0.
        return total <= 0 ? 0 : (int) (part * 100 / total);
    }

    public static String formatPercent(double percent) {
        return ((int) percent) + "%";
    }

    public static double toMegabytes(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    public static String formatSize(long bytes) {
        // Binary steps of 1024 with two decimals: 1023 gives 1023B, 1536 gives 1.50KB.
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    /** The size without trailing zeros after the point ("1.50MB" gives "1.5MB"). */
    public static String formatSizeTrim(long bytes) {
        // Trailing zeros, and a point left bare, are cut only before KB, MB or GB: 2.00MB gives
        // 2MB, 1.50KB gives 1.5KB, and 100B stays as it is.
        return formatSize(bytes).replaceAll("\\.?0+(?=[KMG]B$)", "");
    }

    public static String formatTime(long millis) {
        // A new formatter per call shares no state between threads; it uses the default time zone
        // and US digits.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    public static String formatMinutes(int seconds) {
        // Whole minutes, truncated: 119 seconds gives 1分钟.
        return (seconds / 60) + "分钟";
    }

    public static String formatSeconds(double seconds) {
        return ((int) seconds) + "秒";
    }

    public static String formatDuration(int seconds) {
        // Hours appear only from one hour up: 3725 gives 1:02:05, 125 gives 02:05.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A random whole number from 0 up to, not including, the bound (0 for a bound below 1). */
    public static Integer random(int bound) {
        return bound <= 0 ? 0 : RANDOM.nextInt(bound);
    }

    // ---- device ----

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Pixel size in the current orientation, such as 1080x1920.
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the full class name exactly against every running service the system reports.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
