/*
 * Computes the figures shown in quick-download toasts.
 */
package cn.ixlenia.biz.quickdown;

/**
 * Figures shown in the quick-download toasts.
 */
public class QuickDownloadHelper {

    private QuickDownloadHelper() {
    }

    /**
     * Seconds a download of sizeMb megabytes would take at speedMbPerSecond, which is the time a
     * quick download saves over that speed.
     */
    public static Double estimateSavedTime(double sizeMb, double speedMbPerSecond) {
        // This is plain double division, so 100 MB at 2 MB/s gives 50.0. A speed of 0 gives
        // Infinity, or NaN when sizeMb is also 0.
        return Double.valueOf(sizeMb / speedMbPerSecond);
    }
}
