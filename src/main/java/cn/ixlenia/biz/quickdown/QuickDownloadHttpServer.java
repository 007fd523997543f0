/*
 * Local HTTP endpoint for quick-download requests. Each request's action and gameId query values
 * become a QuickDownloadInfo, which goes to the manager's queueQuickDownload. A JSON success body
 * is returned. Any failure falls back to the base server's default response.
 */
package cn.ixlenia.biz.quickdown;

import cn.ixlenia.module.log.Logger;

import java.io.IOException;

class QuickDownloadHttpServer extends HttpServerBase {

	final QuickDownloadServer owner;

	QuickDownloadHttpServer(QuickDownloadServer owner, int port) {
		super(port);
		this.owner = owner;
	}

	@Override
	public void start() throws IOException {
		super.start();
	}


	@Override
	public HttpResponse serve(HttpRequest httpRequest) {
		HttpResponse response = null;
		try {
			QuickDownloadInfo info = new QuickDownloadInfo();
			// A missing or non-numeric action or gameId makes parseInt throw, which skips queueing
			// and falls through to the catch.
			info.type = Integer.parseInt( (String)httpRequest.getParams().get(QuickDownloadServer.ACTION_PARAM));
			info.gameId = Integer.parseInt((String)httpRequest.getParams().get(QuickDownloadServer.GAME_ID_PARAM));
			Logger.log(">>>>>>>>>>>>>>>>>> "+ info.gameId);
			QuickDownloadManager.getInstance().queueQuickDownload(info);
			response = new HttpResponse("{\"success\":true}");
			// The wildcard origin header lets pages from any origin read this response.
			response.addHeader("Access-Control-Allow-Origin", "*");
		} catch (Exception e) {
			e.printStackTrace();
			response = super.serve(httpRequest);
		}
		return response;
	}

}
