/*
 * Opens the single SQLite file shared by every DAO and creates all of its tables from
 * CREATE_TABLES. getInstance builds the helper once, and every DAO constructor passes that same
 * instance to BaseDao. Each statement uses IF NOT EXISTS, so onUpgrade can rerun onCreate. Missing
 * tables get created, and existing tables are left as they are, data included.
 */
package cn.ixlenia.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database, holding every table the DAOs use. Several DAOs read rows by
 * column position from SELECT *, so the column order below is binding.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    static final String DB_NAME = "ninegame.db";
    /**
     * Raising this makes the platform call onUpgrade on existing installs. That only creates
     * missing tables, so a column added here to an existing table will not appear on devices that
     * already have that table.
     */
    static final int DB_VERSION = 1;

    /**
     * onCreate runs these in array order. Changing a statement for an existing table affects only
     * fresh installs. FavoriteDao reads favorite_game by position 0 to 10, game_id through
     * category, so those eleven columns must keep their order; add_time, the sort key, is not
     * read. The UNIQUE url and the package_name primary keys are what make the insert-or-ignore
     * writes in Bookmark, InstalledGameDao and GamePackageDao skip duplicates.
     */
    static final String[] CREATE_TABLES = {
            // InterestedGameDao reads 0..6
            "CREATE TABLE IF NOT EXISTS interested_game (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " game_id INTEGER, package_name TEXT, title TEXT, summary TEXT,"
                    + " icon_url TEXT, icon_dest_path TEXT)",
            // GiftDao reads 0..14; gift_code holds JSON object text
            "CREATE TABLE IF NOT EXISTS my_gifts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " gift_id INTEGER, game_id INTEGER, package_name TEXT, gift_code TEXT,"
                    + " pickup_type INTEGER, is_transfer INTEGER, is_multi INTEGER, title TEXT,"
                    + " summary TEXT, icon_url TEXT, icon_dest_path TEXT, expired INTEGER,"
                    + " valid_time_begin INTEGER, valid_time_end INTEGER)",
            // NotificationDao reads 0..12; target_id is a scene id or an event id
            "CREATE TABLE IF NOT EXISTS net_game_notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " game_id INTEGER, target_id INTEGER, alarm_type INTEGER, title TEXT,"
                    + " content TEXT, get_gift_time INTEGER, url TEXT, status INTEGER,"
                    + " valid_start INTEGER, valid_end INTEGER, show_start TEXT, show_end TEXT)",
            // NetworkMonitorDao: the key lets INSERT OR REPLACE update by package
            "CREATE TABLE IF NOT EXISTS network_monitor_apps (pkg_name TEXT PRIMARY KEY,"
                    + " wifi INTEGER, gprs INTEGER, start_time INTEGER, end_time INTEGER)",
            // GameDao: type 0 is a game's APK (keyed by game_id, pkg_name), type 1 a data package
            "CREATE TABLE IF NOT EXISTS download_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " game_id INTEGER, pkg_name TEXT, game_name TEXT, type INTEGER,"
                    + " version_code INTEGER, version_name TEXT, download_url TEXT, icon_url TEXT,"
                    + " checksum TEXT, channel_id TEXT, extra_info TEXT, file_path TEXT,"
                    + " file_length INTEGER, downloaded_bytes INTEGER, status INTEGER,"
                    + " result_code INTEGER, priority INTEGER, silent_install INTEGER)",
            // InstalledGameDao: packages installed from our own downloads
            "CREATE TABLE IF NOT EXISTS installed_game (package_name TEXT PRIMARY KEY)",
            // GamePackageDao: package names the server says are games
            "CREATE TABLE IF NOT EXISTS game_package (package_name TEXT PRIMARY KEY)",
            // BookGiftDao
            "CREATE TABLE IF NOT EXISTS book_gift (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " scene_id INTEGER, game_id INTEGER, gift_id INTEGER, package_name TEXT,"
                    + " title TEXT, summary TEXT, expired INTEGER, icon_url TEXT,"
                    + " start_time INTEGER, status INTEGER)",
            // PushMessageDao
            "CREATE TABLE IF NOT EXISTS push_message (msg_id INTEGER PRIMARY KEY, type_id INTEGER,"
                    + " title TEXT, summary TEXT, display_time INTEGER, target_location TEXT,"
                    + " state INTEGER, valid_start_time INTEGER, valid_end_time INTEGER,"
                    + " show_start_time TEXT, show_end_time TEXT)",
            // FavoriteDao
            "CREATE TABLE IF NOT EXISTS favorite_game (game_id INTEGER PRIMARY KEY,"
                    + " game_name TEXT, version_name TEXT, version_code INTEGER, page TEXT,"
                    + " download_url TEXT, icon_url TEXT, icon_path TEXT, file_size INTEGER,"
                    + " status INTEGER, category TEXT, add_time INTEGER)",
            // Bookmark
            "CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " title TEXT, url TEXT UNIQUE, add_time INTEGER)",
    };

    /**
     * Set once, under the class lock in getInstance, and never cleared.
     */
    private static DatabaseManager instance;

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context lives as long as the process, so caching the helper keeps no
            // Activity in memory.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No statement references another table, so any table order works.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new versions are ignored, and nothing is dropped or altered, so stored rows
        // survive an upgrade.
        onCreate(db);
    }
}
