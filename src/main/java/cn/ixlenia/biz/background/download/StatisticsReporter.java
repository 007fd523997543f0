/*
 * Builds backtick-separated download stat lines and counts them through EventStatReporter. Every
 * public method ends in send, which adds the record's gameId and pkgName. reportProgress keeps a
 * process-wide set so that each download reports progress only once.
 */
package cn.ixlenia.biz.background.download;

import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.model.pojo.DownloadRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Download stats: one line per event, "download`code`gameId`pkgName[`extra...]", sent through
 * EventStatReporter. Codes come from the caller ("100" start, "106" error, "107" group end).
 */
public final class StatisticsReporter {

    /**
     * Keys are gameId`pkgName`id; entries are never removed here, so a given key reports progress
     * once per process lifetime.
     */
    private static final Set<String> progressReported = new HashSet<String>();

    private StatisticsReporter() {
    }

    public static void report(DownloadRecord record, String code) {
        // Example: code "100", gameId 7, pkgName "a.b" and resultCode 0 give the line
        // "download`100`7`a.b`0".
        send(record, code, String.valueOf(record.resultCode));
    }

    public static void reportWithProgress(DownloadRecord record, String code, long downloadedBytes, long fileLength) {
        send(record, code, downloadedBytes + "`" + fileLength);
    }

    public static void reportRetry(DownloadRecord record, int retryCount, int retryTimeout) {
        send(record, "retry", retryCount + "`" + retryTimeout);
    }

    /**
     * Reports the first progress of each download only. statReported is not used for this: it is
     * DownloadNotifier.onComplete's once-only flag for the success count.
     */
    public static void reportProgress(DownloadRecord record, long downloadedBytes, long fileLength, int speed) {
        synchronized (progressReported) {
            // Set.add returns false for a key already present, which ends the call; the lock
            // covers only this check, and send runs outside it.
            if (!progressReported.add(record.gameId + "`" + record.pkgName + "`" + record.id)) {
                return;
            }
        }
        send(record, "progress", downloadedBytes + "`" + fileLength + "`" + speed);
    }

    /** The words for a download failure reason code (see DownloadNotifier.onError). */
    public static String getReasonText(int reason) {
        // Any code not listed, including 0, maps to "unknown".
        switch (reason) {
            case 501:
                return "io_error";
            case 302:
                return "max_retries_offline";
            case 301:
                return "max_retries_or_empty_content";
            case 201:
                return "wrong_status_code";
            default:
                return "unknown";
        }
    }

    private static void send(DownloadRecord record, String code, String extra) {
        EventStatReporter.getInstance().count("download`" + code + "`" + record.gameId + "`" + record.pkgName
                + "`" + extra);
    }
}
