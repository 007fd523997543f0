/*
 * Describes an installed game package, built from the system's PackageInfo or from a Parcel sent
 * by another process. The PackageInfo constructor fills only package name, version and APK path.
 * gameName, channel and extraInfo stay null, and gameId stays -1, until the caller sets them.
 * writeToParcel and the Parcel constructor use the same field order.
 */
package cn.ixlenia.model.pojo;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed package known to be a game. gameId stays -1 until the server has told which game
 * the package belongs to.
 */
public class InstalledGameInfo implements Parcelable {

    public String packageName;
    public int gameId = -1;
    public String gameName;
    public int versionCode;
    public String versionName;
    /** Channel of the installed APK ("ch" in requests). */
    public String channel;
    /** Path of the installed APK. */
    public String filePath;
    public String extraInfo;

    public InstalledGameInfo() {
    }

    public InstalledGameInfo(PackageInfo info) {
        packageName = info.packageName;
        versionCode = info.versionCode;
        versionName = info.versionName;
        // applicationInfo is checked because it can be null. In that case filePath stays null
        // instead of the constructor failing.
        if (info.applicationInfo != null) {
            filePath = info.applicationInfo.sourceDir;
        }
    }

    protected InstalledGameInfo(Parcel in) {
        packageName = in.readString();
        // gameId is sent as it is, so -1 (not yet matched to a game) survives the trip between
        // processes.
        gameId = in.readInt();
        gameName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        channel = in.readString();
        filePath = in.readString();
        extraInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(gameId);
        dest.writeString(gameName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(channel);
        dest.writeString(filePath);
        dest.writeString(extraInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InstalledGameInfo> CREATOR = new Creator<InstalledGameInfo>() {
        @Override
        public InstalledGameInfo createFromParcel(Parcel in) {
            return new InstalledGameInfo(in);
        }

        @Override
        public InstalledGameInfo[] newArray(int size) {
            return new InstalledGameInfo[size];
        }
    };

    @Override
    public String toString() {
        return "InstalledGameInfo[packageName=" + packageName + ", gameId=" + gameId
                + ", gameName=" + gameName + ", versionCode=" + versionCode + "]";
    }
}
