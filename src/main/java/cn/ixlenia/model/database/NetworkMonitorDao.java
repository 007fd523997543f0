/*
 * Persists per-package records holding wifi and gprs counts plus a start and end time in
 * network_monitor_apps, using hand-written SQL. save writes with INSERT OR REPLACE. getAll returns
 * every row with the latest end_time first. Failures are printed and turned into an empty or
 * partial list, or false.
 */
package cn.ixlenia.model.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DatabaseManager;
import cn.ixlenia.model.pojo.NetworkMonitorApp;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitorDao extends BaseDao {

    public NetworkMonitorDao() {
        super(DatabaseManager.getInstance(NineGameClientApplication.getInstance()));
    }


    public List<NetworkMonitorApp> getAll() {
        List<NetworkMonitorApp> result = new ArrayList<NetworkMonitorApp>();
        Cursor c = null;
        try {
            // The SELECT names its columns, so indexes 0 to 4 below follow this list rather than
            // the table's own layout.
            String sql = "SELECT pkg_name, wifi, gprs, start_time, end_time FROM network_monitor_apps ORDER BY end_time DESC";
            c = getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String pkgName = c.getString(0);
                    long wifi = c.getLong(1);
                    long gprs = c.getLong(2);
                    long startTime = c.getLong(3);
                    long endTime = c.getLong(4);
                    result.add(new NetworkMonitorApp(pkgName, wifi, gprs, startTime, endTime));
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c) c.close();
        }
        return result;
    }

    /**
     * A row that clashes with a unique constraint of the table is replaced instead of raising an
     * error, so saving again under the same key overwrites the earlier values. Returns true
     * whenever execSQL did not throw.
     */
    public boolean save(NetworkMonitorApp app) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = JsonUtil.newStringBuilder();
            sb.append("INSERT OR REPLACE INTO network_monitor_apps (pkg_name, wifi, gprs, start_time, end_time) VALUES ")
                    .append("(?, ?, ?, ?, ?)");
            db.execSQL(sb.toString(), new Object[]{app.packageName,
                    app.wifi, app.gprs, app.startTime, app.endTime});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true only when at least one row was deleted. Both no match and a caught exception
     * give false.
     */
    public boolean deleteByPackageName(String pkgName) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            result = db.delete("network_monitor_apps",
                    "pkg_name=?", new String[]{pkgName});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result > 0;
    }
}
