/*
 * Binds one navigation row per entry in the panel's labels array. Icons come from the parallel
 * iconResIds array, and the panel fills each row's count view. Rows are recycled through a
 * NavigationViewHolder kept in the tag.
 */
package cn.ixlenia.biz.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixlenia.R;

public class NavigationAdapter extends BaseAdapter {

    public NavigationAdapter(NavigationPanel panel) {
        this.panel = panel;
    }

    public int getCount() {
        // iconResIds is indexed by the same position, so it must be at least as long as labels.
        return panel.labels == null ? 0 : panel.labels.length;
    }

    public Object getItem(int position) {
        return panel.labels[position];
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup container) {
        NavigationViewHolder holder;
        if (convertView == null) {
            convertView = panel.inflater.inflate(R.layout.navigation_item, null);
            holder = new NavigationViewHolder(panel);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
            holder.label = (TextView) convertView.findViewById(R.id.item_text);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (NavigationViewHolder) convertView.getTag();
        }
        holder.icon.setBackgroundResource(panel.iconResIds[position]);
        // The label gets a space on each side: "Gifts" becomes " Gifts ".
        holder.label.setText(" " + panel.labels[position] + " ");
        panel.showCount(holder.count, position);
        return convertView;
    }

    final NavigationPanel panel;
}
