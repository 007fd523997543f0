/*
 * Tapping the page title scrolls the RemotePage to the top through its scrollToTop method.
 */
package cn.ixlenia.biz.browser;

import android.view.View;

class TitleClickListener implements View.OnClickListener
{

    final RemotePage page;

    TitleClickListener(RemotePage remotePage)
    {
        this.page = remotePage;
    }

    @Override
    public void onClick(View v)
    {
        page.scrollToTop();
    }

}
