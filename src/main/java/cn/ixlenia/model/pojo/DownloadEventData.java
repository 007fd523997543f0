/*
 * Parcelable carrier of one progress report: a DownloadRecord plus the byte counts and speed at
 * that moment. writeToParcel and the Parcel constructor must keep the same order, record first and
 * then the three longs, because the Parcel holds no field names.
 */
package cn.ixlenia.model.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a download group, sent from the download process with the record it belongs to.
 */
public class DownloadEventData implements Parcelable {

    public DownloadRecord record;
    public long downloadedBytes;
    public long totalBytes;
    public long speed;

    public DownloadEventData(DownloadRecord record, long downloadedBytes, long totalBytes, long speed) {
        this.record = record;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speed = speed;
    }

    protected DownloadEventData(Parcel in) {
        // The record's class loader is passed so the nested Parcelable can be rebuilt in the
        // receiving process. A record written as null is read back as null.
        record = in.readParcelable(DownloadRecord.class.getClassLoader());
        downloadedBytes = in.readLong();
        totalBytes = in.readLong();
        speed = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(record, flags);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);
        dest.writeLong(speed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadEventData> CREATOR = new Creator<DownloadEventData>() {
        @Override
        public DownloadEventData createFromParcel(Parcel in) {
            return new DownloadEventData(in);
        }

        @Override
        public DownloadEventData[] newArray(int size) {
            return new DownloadEventData[size];
        }
    };
}
