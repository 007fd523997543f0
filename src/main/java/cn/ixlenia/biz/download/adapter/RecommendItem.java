/*
 * A plain holder for one row that RecommendAdapter reads: record drives the row and its button,
 * downloadInfo feeds startDownload, and title can replace the size.
 */
package cn.ixlenia.biz.download.adapter;

import cn.ixlenia.model.pojo.AdStatData;
import cn.ixlenia.model.pojo.DownloadRecord;

/** One downloadable game row: its download record, the data its download starts from, and its ad stat. */
public class RecommendItem {

    public DownloadRecord record;
    /** What the download is started from: the game's download JSON (object or its text). */
    public Object downloadInfo;
    /**
     * Shown under the name only in recommend display mode; when it is null, the size is shown
     * instead.
     */
    public String title;
    private AdStatData adStat;

    public RecommendItem(DownloadRecord record) {
        this.record = record;
    }

    public AdStatData getAdStat() {
        return adStat;
    }

    public void setAdStat(AdStatData adStat) {
        this.adStat = adStat;
    }
}
