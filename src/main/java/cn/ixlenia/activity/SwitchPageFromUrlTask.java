/*
 * After a half-second pause, routes a url through the activity's event center to the fullscreen
 * remote, remote or forum page.
 */
package cn.ixlenia.activity;

import org.json.JSONObject;

import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.app.PageIds;

class SwitchPageFromUrlTask implements Runnable {

	SwitchPageFromUrlTask(MainActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	// 根据url跳转到对应页面
	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The parsed query parameters are used only by the remote check below.
		JSONObject json = BusinessUtil.parseQueryParams(url);
		// 全屏页、远程页以外的都跳转到论坛页
		if (url.contains("pageType=fullscreen")) {
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_FULLSCREEN_REMOTE, url), 3);
		} else if (null != json && json.has("pageType")
				&& "remote".equals(json
						.optString("pageType"))) {
			// Remote is chosen only when the parameters parse to a non-null object whose pageType
			// is exactly "remote"; a failed parse falls through to the forum page.
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_REMOTE, url), 3);
		} else {
			activity.eventCenter.sendEvent(EventType.SWITCH_PAGE,
					new PageRequest(PageIds.PAGE_ID_FORUM, url), 3);
		}
	}

	final MainActivity activity;
	final String url;

}
