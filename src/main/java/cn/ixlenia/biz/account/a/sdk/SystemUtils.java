/*
 * Android helpers for the SDK: toasts posted through AccountState.mainHandler, asset and Context
 * access through AccountState.appContext, and free-space checks for internal and external storage.
 * Free megabytes come from StatFs block size times available blocks, and the checks compare them
 * strictly against the requirement.
 */
package cn.ixlenia.biz.account.a.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.session.AccountState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 各工具类接口，包含获取文件、弹出提醒等
 *
 *
 */
public class SystemUtils {

    /**
     * 弹出提醒信息
     * @param message   提醒信息
     */
    public static void showToast(String message) {
        // With no level given, a toast uses the error icon.
        showToast(message, ToastLevel.ERROR);
    }

    public static void showToast(String message, ToastLevel level) {
        int icon = R.drawable.toast_icon_sigh;
        switch (level) {
            case SUCCESS:
                icon = R.drawable.toast_icon_tick;
                break;
            case ERROR:
            default:
                break;
        }

        // The toast is posted to the handler rather than shown here, so ToastRunnable shows it on
        // that handler's thread instead of the caller's.
        AccountState.mainHandler.post(new ToastRunnable(message, icon));
    }

    public static InputStream openAsset(String filename) throws IOException{
        return AccountState.appContext.getAssets().open(filename);
    }

    /**
     * 获取系统上下文Context
     */
    public static Context getContext() {
        return AccountState.appContext;
    }

    /**
     * 判断内部存储空间是否足够
     * @param requireMb 所需存储空间大小
     * @return  足够则返回true，否则返回false
     */
    public static boolean hasEnoughInternalSpace(int requireMb) {
        // The comparison is strict: exactly 2.0 MB free fails a requirement of 2.
        return getInternalFreeMb() > requireMb;
    }

    /**
     * 获取内部存储空间信息
     * @return  获取内部存储空间信息
     */
    public static double getInternalFreeMb() {
        String path = AccountState.appContext.getFilesDir().getPath();
        StatFs statFs = new StatFs(path);
        long bsize = statFs.getBlockSize();
        long abcount = statFs.getAvailableBlocks();
        // Example: 4096-byte blocks with 512 available give 2097152 bytes, which divided by
        // 1048576 is 2.0 MB.
        return (bsize * abcount) / (1024d * 1024d);
    }

    /**
     * 判断外部存储空间是否足够
     * @param requireMb 所需存储空间大小
     * @return 足够则返回true，否则返回false
     */
    public static boolean hasExternalSpace(int requireMb) {
        File sdcardDir = Environment.getExternalStorageDirectory();
        boolean hasSdcard = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)
                && sdcardDir.canWrite();

        // Returns false when no SD card is mounted or it is not writable, as well as when it is
        // too full.
        if (hasSdcard && requireMb < getExternalFreeMb()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取外部存储空间信息
     * @return 获取外部存储空间信息
     */
    public static double getExternalFreeMb() {
        File file = Environment.getExternalStorageDirectory();
        String path = file.getAbsolutePath();
        StatFs f = new StatFs(path);
        long blocksize = f.getBlockSize();
        long infree = f.getAvailableBlocks(); // 获取可用的磁盘块数量
        long total = infree * blocksize;
        // The divisor 1024 * 1024.0 is a double, so fractions of a megabyte are kept.
        return total / (1024 * 1024.0);
    }

}
