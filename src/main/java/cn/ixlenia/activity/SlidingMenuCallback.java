package cn.ixlenia.activity;

import cn.ixlenia.biz.slidingmenu.OnMenuStateChangedListener;
import cn.ixlenia.biz.slidingmenu.SlidingMenu;

class SlidingMenuCallback implements OnMenuStateChangedListener {

	SlidingMenuCallback(MainActivity activity, SlidingMenu menu2) {
		this.activity = activity;
		menu = menu2;
	}

	@Override
	public void onMenuStateChanged() {
		menu.setSlidingEnabled(MainActivity.isSlidingAllowed(activity,
				activity.currentPage.getClass()));
	}

	final MainActivity activity;
	final SlidingMenu menu;

}
