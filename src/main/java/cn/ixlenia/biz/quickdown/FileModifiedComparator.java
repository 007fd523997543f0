/*
 * Orders File objects by last-modified time, so sorting a list with it puts the oldest file first.
 * The unchecked compare casts both arguments to File.
 */
package cn.ixlenia.biz.quickdown;

import cn.ixlenia.module.log.Logger;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator implements Comparator {

	final QuickDownloadManager manager;

	@Override
	public int compare(Object first, Object second)
	{
		return compareByModified((File)first, (File)second);
	}

	public FileModifiedComparator(QuickDownloadManager manager) {
		super();
		this.manager = manager;
	}


	public int compareByModified(File first, File second)
	{
		Logger.log("aasss=="+first.lastModified()+","+ second.lastModified());
		// Compares timestamps with explicit branches rather than subtracting longs; equal times
		// give 0.
		return first.lastModified() > second.lastModified() ? 1
				: (first.lastModified() < second.lastModified() ? -1 : 0);
	}

}
