/*
 * Builds a strip of radio buttons from the label resources, with one BrowserTab under it; checking
 * a button, or calling selectSubTab, loads the page URL with that button's index as the tab
 * parameter. The shown index lives in subTab, which starts at -1 and becomes 0 during construction
 * when there is at least one label. Back presses walk the web view's history before the tab gives
 * them up.
 */
package cn.ixlenia.biz.browser;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.FrameLayout;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.browser.BrowserConfig;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.browser.DefaultWebViewClient;
import cn.ixlenia.biz.base.panel.BasePanel;
import cn.ixlenia.biz.util.PageJumper;

/**
 * A bottom tab made of sub-tabs, each a local html page (page.html?tab=N) shown in one web view,
 * picked from a strip of buttons over it.
 */
public abstract class SubTabWebPage extends BasePanel implements RadioGroup.OnCheckedChangeListener {

    private final String pageUrl;
    private final RadioGroup subTabs;
    private final BrowserTab browserTab;
    /**
     * -1 means nothing is loaded yet, so the first selectSubTab(0) always differs from it and
     * loads.
     */
    private int subTab = -1;

    /** labels: one string resource per sub-tab; page: the html file under the local html root. */
    protected SubTabWebPage(Context context, int[] labels, String page) {
        super(context, R.layout.sub_tab_page);
        pageUrl = PageJumper.getHtmlRootUrl(context) + "/" + page;
        subTabs = (RadioGroup) findView(R.id.rgSubTabs);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(context);
            // Ids are index + 1, and onCheckedChanged subtracts 1 to get the index back; a cleared
            // group reports -1, which becomes -2 and is dropped by the range check in
            // selectSubTab.
            button.setId(i + 1);
            button.setText(labels[i]);
            button.setButtonDrawable(android.R.color.transparent);
            button.setBackgroundResource(R.drawable.sub_tab_selector);
            button.setGravity(android.view.Gravity.CENTER);
            // Width 0 with weight 1 gives every button an equal share of the strip.
            subTabs.addView(button, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1));
        }
        browserTab = new BrowserTab(context, new DefaultWebViewClient(), BrowserConfig.getDefaultConfig());
        ((FrameLayout) findView(R.id.flSubTabContent)).addView(browserTab);
        selectSubTab(0);
        // The listener is set after the first selection, so the constructor's check does not call
        // back into the page.
        subTabs.setOnCheckedChangeListener(this);
    }

    public int getSubTab() {
        return subTab;
    }

    /** Shows sub-tab index; an index out of range is ignored. */
    public void selectSubTab(int index) {
        if (index < 0 || index >= subTabs.getChildCount()) {
            return;
        }
        if (index != subTab) {
            // subTab is updated before check, so the onCheckedChanged that check triggers sees the
            // same index and does not load the page a second time.
            subTab = index;
            subTabs.check(index + 1);
            browserTab.loadUrl(pageUrl + "?tab=" + index);
        }
    }

    public boolean isSubTabShown() {
        // False before any sub-tab has loaded, or while the web view is hidden.
        return subTab >= 0 && browserTab.getVisibility() == View.VISIBLE;
    }

    /** Loads the shown sub-tab again. */
    public void refresh() {
        // Unlike selectSubTab, this reloads even though the index has not changed.
        browserTab.loadUrl(pageUrl + "?tab=" + subTab);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        selectSubTab(checkedId - 1);
    }

    @Override
    public void scrollToTop() {
        browserTab.scrollTo(0, 0);
    }

    @Override
    public boolean handleBack() {
        // Returns true when the back press went back in the web view's history, and false so the
        // caller can handle it some other way.
        if (browserTab.canGoBack()) {
            browserTab.goBack();
            return true;
        }
        return false;
    }
}
