/*
 * Rank tab built on SubTabWebPage: the two label resources give two buttons, and each loads the
 * local rank.html with its own tab index.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;

import cn.ixlenia.R;

/** The rank tab: sub-tab 0 the hot games rank, 1 the new games rank (rank.html?tab=N). */
public class RankPage extends SubTabWebPage {

    public RankPage(Context context) {
        super(context, new int[] {R.string.rank_tab_hot, R.string.rank_tab_new}, "rank.html");
    }
}
