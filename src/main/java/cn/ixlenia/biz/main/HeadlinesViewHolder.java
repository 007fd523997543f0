/*
 * Caches the child views of one headline row so HeadlinesAdapter can rebind recycled rows.
 */
package cn.ixlenia.biz.main;

import android.widget.ImageView;
import android.widget.TextView;

class HeadlinesViewHolder {

    HeadlinesViewHolder(HeadlinesPanel headlinesPanel) {
        this.headlinesPanel = headlinesPanel;
    }

    TextView title1;
    TextView title2;
    TextView label;
    ImageView icon;

    final HeadlinesPanel headlinesPanel;
}
