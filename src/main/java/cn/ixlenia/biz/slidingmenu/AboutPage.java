/*
 * Shows a static about screen whose back button pops the page.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.BasePanel;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.module.event.EventType;

/** The menu's "about" page (ABOUT): the app's name and its version name from the package. */
public class AboutPage extends BasePanel implements View.OnClickListener {

    public AboutPage(Context context) {
        super(context, R.layout.about_page);
        // The version text fills the about_version format string with the name BusinessUtil reads
        // from the package.
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        ((TextView) findView(R.id.about_version)).setText(
                context.getString(R.string.about_version, BusinessUtil.getVersionName(context)));
    }

    @Override
    public void onClick(View v) {
        eventBus.send(EventType.POP_PAGE, null, 3);
    }
}
