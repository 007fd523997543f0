package cn.ixlenia.biz.browser;

import android.view.View;

/**
 * Forwards clicks on the header title to the page's onTitleClick().
 */
class TitleClickListener2 implements android.view.View.OnClickListener
{

    final SpecialWebPage page;

    TitleClickListener2(SpecialWebPage specialwebpage)
    {
        page = specialwebpage;
    }

    @Override
    public void onClick(View view)
    {
        page.onTitleClick();
    }
}
