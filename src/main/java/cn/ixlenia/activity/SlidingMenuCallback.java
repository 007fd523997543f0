/*
 * Whenever the sliding menu changes state, enables or disables sliding according to whether the
 * activity allows it for the class of its current page.
 */
package cn.ixlenia.activity;

import cn.ixlenia.biz.slidingmenu.OnMenuStateChangedListener;
import cn.ixlenia.biz.slidingmenu.SlidingMenu;

class SlidingMenuCallback implements OnMenuStateChangedListener {

	SlidingMenuCallback(MainActivity activity, SlidingMenu menu) {
		this.activity = activity;
		this.menu = menu;
	}

	@Override
	public void onMenuStateChanged() {
		menu.setSlidingEnabled(MainActivity.isSlidingAllowed(activity,
				activity.currentPage.getClass()));
	}

	final MainActivity activity;
	final SlidingMenu menu;

}
