/*
 * Owns the local quick-download HTTP server on port 9998. Call start before stop.
 */
package cn.ixlenia.biz.quickdown;

import android.content.Context;

import java.io.IOException;

public class QuickDownloadServer {
	private Context context;

	public QuickDownloadServer(Context context) {
		super();
		this.context = context;
	}

	public void start() {
		server = new QuickDownloadHttpServer(this, 9998);
		try {
			// A failed bind is only printed, and the server field still points at the unstarted
			// instance.
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		// The server field is assigned only in start, so calling stop first throws a
		// NullPointerException.
		server.stop();
	}

	private HttpServerBase server;

	public static String ACTION_PARAM = "action";
	public static String GAME_ID_PARAM = "gameId";
}
