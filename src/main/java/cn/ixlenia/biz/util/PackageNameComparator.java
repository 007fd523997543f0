/*
 * Orders PackageInfo objects by packageName using String.compareTo; compare casts raw Objects, so
 * other argument types throw ClassCastException.
 */
package cn.ixlenia.biz.util;

import android.content.pm.PackageInfo;

import java.util.Comparator;

final class PackageNameComparator implements Comparator {

	public final int comparePackageNames(PackageInfo pi1, PackageInfo pi2) {
		return pi1.packageName.compareTo(pi2.packageName);
	}

	public final int compare(Object o1, Object o2) {
		return comparePackageNames((PackageInfo) o1, (PackageInfo) o2);
	}
}
