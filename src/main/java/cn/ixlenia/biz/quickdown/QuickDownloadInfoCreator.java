/*
 * Parcelable creator that rebuilds a QuickDownloadInfo from a Parcel holding only the game id and
 * the type.
 */
package cn.ixlenia.biz.quickdown;

import android.os.Parcel;
import android.os.Parcelable;

final class QuickDownloadInfoCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return newInfoArray(size);
	}

	public QuickDownloadInfo readFromParcel(Parcel parcel) {
		QuickDownloadInfo info = new QuickDownloadInfo();
		// Reads gameId before type, so whatever writes the parcel must write these two ints in the
		// same order.
		info.gameId = parcel.readInt();
		info.type = parcel.readInt();
		return info;
	}

	public QuickDownloadInfo[] newInfoArray(int size) {
		return new QuickDownloadInfo[size];
	}

}
