/*
 * Carries a gameId and an action type across a Parcel.
 */
package cn.ixlenia.biz.quickdown;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One quick-download request: the game and the action type (1 opens the game's detail page).
 */
public class QuickDownloadInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new QuickDownloadInfoCreator();

    public int gameId;
    public int type;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // gameId is written before type, so a reader must read the two ints in that order.
        dest.writeInt(gameId);
        dest.writeInt(type);
    }
}
