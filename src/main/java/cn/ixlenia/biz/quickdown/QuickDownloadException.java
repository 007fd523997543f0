/*
 * Checked exception that carries a QuickDownloadError code next to the message and optional cause,
 * so callers can branch on the code.
 */
package cn.ixlenia.biz.quickdown;

public final class QuickDownloadException extends Exception {

	public QuickDownloadException(QuickDownloadError error, String detailMessage) {
		super(detailMessage);
		this.error = error;
	}

	public QuickDownloadException(QuickDownloadError error, String detailMessage, Exception exception) {
		super(detailMessage, exception);
		this.error = error;
	}

	public QuickDownloadError getError() {
		return error;
	}

	/**
	 * Set once by either constructor and never reassigned.
	 */
	private final QuickDownloadError error;
}
