package cn.ixlenia.biz.quickdown;

public final class QuickDownloadException extends Exception {

	public QuickDownloadException(HttpStatus error, String detailMessage) {
		super(detailMessage);
		this.error = error;
	}

	public QuickDownloadException(HttpStatus error, String detailMessage, Exception exception) {
		super(detailMessage, exception);
		this.error = error;
	}

	public HttpStatus getError() {
		return error;
	}

	private final HttpStatus error;
}
