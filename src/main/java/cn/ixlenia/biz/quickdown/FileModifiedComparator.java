package cn.ixlenia.biz.quickdown;

import cn.ixlenia.module.log.Logger;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator implements Comparator {

	final QuickDownloadManager manager;

	@Override
	public int compare(Object obj, Object obj1)
	{
		return compareByModified((File)obj, (File)obj1);
	}

	public FileModifiedComparator(QuickDownloadManager manager) {
		super();
		this.manager = manager;
	}


	public int compareByModified(File file, File file1)
	{
		Logger.log("aasss=="+file.lastModified()+","+ file1.lastModified());
		return file.lastModified() > file1.lastModified() ? 1
				: (file.lastModified() < file1.lastModified() ? -1 : 0);
	}

}
