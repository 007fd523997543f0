/*
 * Records the search keyword, then shows the result page.
 */
package cn.ixlenia.biz.search;

import android.content.Context;
import android.net.Uri;

import cn.ixlenia.biz.browser.TitledWebPage;

/**
 * The result page of a search (SEARCH_RESULT): search.html with the keyword, which is kept as
 * {@code pref_key_search_word_value} for the stats of a download started from the results.
 */
public class SearchResultPage extends TitledWebPage {

    public SearchResultPage(Context context) {
        super(context);
    }

    @Override
    public void show(Object param) {
        if (param instanceof String) {
            // The keyword is read from the param's query string. A URL with no keyword parameter
            // stores "", which clears any earlier value.
            String keyword = Uri.parse((String) param).getQueryParameter("keyword");
            // commit writes synchronously, so the keyword is saved before the page starts loading.
            host.getPreferences().edit()
                    .putString("pref_key_search_word_value", keyword == null ? "" : keyword)
                    .commit();
        }
        super.show(param);
    }
}
