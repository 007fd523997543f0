/*
 * Caches one navigation row's icon, label and count views for reuse by NavigationAdapter.
 */
package cn.ixlenia.biz.main;

import android.widget.ImageView;
import android.widget.TextView;

class NavigationViewHolder {

    NavigationViewHolder(NavigationPanel panel) {
        this.panel = panel;
    }

    ImageView icon;
    TextView label;
    TextView count;

    final NavigationPanel panel;
}
