/*
 * Opens the search page at the URL it is given.
 */
package cn.ixlenia.biz.search;

import android.content.Context;

import cn.ixlenia.biz.browser.TitledWebPage;
import cn.ixlenia.biz.util.PageJumper;

/** The search page (SEARCH_VIEW): the local search.html, or the URL it is given. */
public class SearchPage extends TitledWebPage {

    public SearchPage(Context context) {
        super(context);
    }

    @Override
    public void show(Object param) {
        // A null param falls back to search.html under the HTML root, and any other param goes to
        // the web page unchanged.
        super.show(param != null ? param : PageJumper.getHtmlRootUrl(context) + "/search.html");
    }
}
