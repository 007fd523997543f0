/*
 * Parcelable description of a game's data package: ids, names, entry, install path, logo and size.
 * The Parcel constructor delegates to the main constructor and reads the values in the order
 * writeToParcel wrote them.
 */
package cn.ixlenia.model.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A data package of a game, as the server describes it.
 */
public class Packet implements Parcelable {

    public int packageId;
    public int gameId;
    public String packageName;
    public String gameName;
    public String entry;
    public String installPath;
    public String logo;
    /**
     * An int, so the largest size it can hold is 2147483647 bytes, just under 2 GiB.
     */
    public int fileSize;

    public Packet(int packageId, int gameId, String packageName, String gameName, String entry,
            String installPath, String logo, int fileSize) {
        this.packageId = packageId;
        this.gameId = gameId;
        this.packageName = packageName;
        this.gameName = gameName;
        this.entry = entry;
        this.installPath = installPath;
        this.logo = logo;
        this.fileSize = fileSize;
    }

    protected Packet(Parcel in) {
        // Java evaluates these arguments left to right, so the reads follow the writes in
        // writeToParcel: int, int, five strings, int. Reordering either list, or the constructor's
        // parameters, shifts every later value.
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(packageId);
        dest.writeInt(gameId);
        dest.writeString(packageName);
        dest.writeString(gameName);
        dest.writeString(entry);
        dest.writeString(installPath);
        dest.writeString(logo);
        dest.writeInt(fileSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Packet> CREATOR = new Creator<Packet>() {
        @Override
        public Packet createFromParcel(Parcel in) {
            return new Packet(in);
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
}
