/*
 * Parcelable record of one download: its identity, file location, progress and state. The Parcel
 * constructor reads in exactly the order writeToParcel writes. A field added to one must be added
 * at the same place in the other, or every later field is read from the wrong bytes.
 */
package cn.ixlenia.model.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download: the APK of a game (type 0, keyed by gameId and pkgName) or one of its data
 * packages (type 1, keyed by id). It travels between the UI and the download process as a
 * Parcelable and is stored by GameDao.
 *
 * status: -1 not started, 0 waiting/preparing, 1 downloading, 2 paused, 3 complete, 4 error,
 * 5 installed, 6..8 as set by the pages. resultCode: 100 ok, otherwise the failure reason.
 */
public class DownloadRecord implements Parcelable {

    public int id;
    public int gameId;
    public String gameName;
    public String pkgName;
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String iconUrl;
    public String checksum;
    public String channelId;
    public String extraInfo;
    /** Where the downloaded file is saved. */
    public String filePath;
    /** Total size of the file in bytes. */
    public long fileLength;
    public long downloadedBytes;
    public int speed;
    /**
     * A new record starts as not started (-1) with resultCode 100 (ok). The Parcel constructor
     * overwrites both with the values that were sent.
     */
    public int status = -1;
    public int resultCode = 100;
    /** 0 apk, 1 data package. */
    public int type;
    public int priority;
    public boolean silentInstall;
    public boolean statReported;

    /**
     * Empty constructor for records that are filled field by field. Fields not set keep the
     * initial values above.
     */
    public DownloadRecord() {
    }

    protected DownloadRecord(Parcel in) {
        id = in.readInt();
        gameId = in.readInt();
        gameName = in.readString();
        pkgName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        downloadUrl = in.readString();
        iconUrl = in.readString();
        checksum = in.readString();
        channelId = in.readString();
        extraInfo = in.readString();
        filePath = in.readString();
        fileLength = in.readLong();
        downloadedBytes = in.readLong();
        speed = in.readInt();
        status = in.readInt();
        resultCode = in.readInt();
        type = in.readInt();
        priority = in.readInt();
        // Booleans travel as ints, written as 1 or 0. Any non-zero int reads back as true.
        silentInstall = in.readInt() != 0;
        statReported = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(gameId);
        dest.writeString(gameName);
        dest.writeString(pkgName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(downloadUrl);
        dest.writeString(iconUrl);
        dest.writeString(checksum);
        dest.writeString(channelId);
        dest.writeString(extraInfo);
        dest.writeString(filePath);
        dest.writeLong(fileLength);
        dest.writeLong(downloadedBytes);
        dest.writeInt(speed);
        dest.writeInt(status);
        dest.writeInt(resultCode);
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeInt(silentInstall ? 1 : 0);
        dest.writeInt(statReported ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadRecord> CREATOR = new Creator<DownloadRecord>() {
        @Override
        public DownloadRecord createFromParcel(Parcel in) {
            return new DownloadRecord(in);
        }

        @Override
        public DownloadRecord[] newArray(int size) {
            return new DownloadRecord[size];
        }
    };

    @Override
    public String toString() {
        // Progress prints as downloaded/total bytes; for example, 1048576/4194304 for a quarter of
        // a 4 MiB file.
        return "DownloadRecord[id=" + id + ", gameId=" + gameId + ", pkgName=" + pkgName
                + ", type=" + type + ", status=" + status + ", resultCode=" + resultCode
                + ", " + downloadedBytes + "/" + fileLength + "]";
    }
}
