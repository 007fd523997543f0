/*
 * Keeps per-entry labels, icons and counts in package-private arrays, and showCount turns an
 * entry's count into badge text or hides the badge.
 */
package cn.ixlenia.biz.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.ixlenia.biz.main.common.BasePanel;

/**
 * A home panel of navigation entries: an icon, a label and a count badge per entry, drawn by
 * NavigationAdapter.
 */
public class NavigationPanel extends BasePanel {

    String[] labels;
    int[] iconResIds;
    /** The badge number per entry; 0 or less hides the badge. */
    int[] counts;

    public NavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showCount(TextView countView, int position) {
        // A null counts array, or a position past its end, counts as 0, so the badge is hidden and
        // no index error is thrown.
        int count = counts != null && position < counts.length ? counts[position] : 0;
        if (count > 0) {
            countView.setVisibility(View.VISIBLE);
            // Counts over 99 are capped: 150 shows "99+" while 42 shows "42".
            countView.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            countView.setVisibility(View.GONE);
        }
    }
}
