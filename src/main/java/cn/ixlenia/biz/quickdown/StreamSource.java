/*
 * Declares a source that opens a DownloadStream and can be released.
 */
package cn.ixlenia.biz.quickdown;

import java.io.IOException;

public interface StreamSource {

	DownloadStream open() throws IOException;

	void release();

}
