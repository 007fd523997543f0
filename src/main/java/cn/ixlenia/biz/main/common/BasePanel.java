/*
 * setLoadState maps the two states to visibility, and bindAdStatViews keeps ad stats on a view's
 * tag and reports them. Subclasses override handleMessage and refresh, whose defaults do nothing,
 * and handleMessage returns false by default.
 */
package cn.ixlenia.biz.main.common;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ixlenia.model.pojo.AdStatData;

import java.util.List;

/**
 * A section of the home scroll view, declared in its layout. It asks HomePanel for its data when
 * shown and gets the reply in handleMessage.
 */
public class BasePanel extends LinearLayout {

    /** Load states: 2 data shown, 5 nothing to show (the panel is hidden). */
    public static final int STATE_SHOWN = 2;
    public static final int STATE_EMPTY = 5;

    public LayoutInflater inflater;
    public Context context;

    public BasePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Panels stack their children from top to bottom.
        setOrientation(VERTICAL);
    }

    /** Shows the panel for state 2 and hides it for state 5; with relayout, asks for a new layout. */
    public void setLoadState(int state, boolean relayout) {
        // States other than 2 and 5 leave visibility as it is, though relayout is still honored.
        if (state == STATE_EMPTY) {
            setVisibility(View.GONE);
        } else if (state == STATE_SHOWN) {
            setVisibility(View.VISIBLE);
        }
        if (relayout) {
            requestLayout();
        }
    }

    /** Keeps the ad stats of the items the view shows and reports that they were shown. */
    public void bindAdStatViews(View view, List stats) {
        // The tag is set even for null, which clears any stats kept from an earlier bind.
        view.setTag(stats);
        if (stats == null) {
            return;
        }
        // Every bind reports each AdStatData again, so binding the same list twice reports it
        // twice; objects of other types are skipped.
        for (Object stat : stats) {
            if (stat instanceof AdStatData) {
                AdStatData.report((AdStatData) stat, "ad_show");
            }
        }
    }

    /** The reply to this panel's request; true when handled. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** Redraws the shown data. */
    public void refresh() {
    }
}
