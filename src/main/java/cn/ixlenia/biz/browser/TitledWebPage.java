/*
 * A SpecialWebPage that sets page mode 1 right after construction.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;

public class TitledWebPage extends SpecialWebPage
{

    public TitledWebPage(Context context)
    {
        super(context);
        setPageMode(1);
    }
}
