/*
 * Declares a stream that can be closed and reports a file name.
 */
package cn.ixlenia.biz.quickdown;

public interface DownloadStream {

	void close();

	String getFileName();

}
