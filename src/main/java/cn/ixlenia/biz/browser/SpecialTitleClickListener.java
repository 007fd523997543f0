/*
 * Click listener that keeps its SpecialWebPage and calls that page's onTitleClick on every click
 * of the view it is set on.
 */
package cn.ixlenia.biz.browser;

import android.view.View;

/**
 * Forwards clicks on the header title to the page's onTitleClick().
 */
class SpecialTitleClickListener implements View.OnClickListener
{

    final SpecialWebPage page;

    SpecialTitleClickListener(SpecialWebPage specialwebpage)
    {
        page = specialwebpage;
    }

    @Override
    public void onClick(View view)
    {
        page.onTitleClick();
    }
}
