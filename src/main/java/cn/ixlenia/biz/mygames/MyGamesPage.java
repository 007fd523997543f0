/*
 * Sets up the my-games tab with three sub-tabs whose labels run in the array's order: all,
 * download, upgrade.
 */
package cn.ixlenia.biz.mygames;

import android.content.Context;

import cn.ixlenia.R;
import cn.ixlenia.biz.browser.SubTabWebPage;

/** The my-games tab: sub-tab 0 all games, 1 downloads, 2 updates (mygame.html?tab=N). */
public class MyGamesPage extends SubTabWebPage {

    public MyGamesPage(Context context) {
        super(context, new int[] {R.string.mygames_tab_all, R.string.mygames_tab_download,
                R.string.mygames_tab_upgrade}, "mygame.html");
    }

    /**
     * Index 1 is the second label in the constructor's array, the download tab.
     */
    public boolean isDownloadTabShown() {
        return getSubTab() == 1;
    }
}
