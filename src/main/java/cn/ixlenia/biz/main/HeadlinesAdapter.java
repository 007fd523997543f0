/*
 * Adapts a HeadlinesPanel's headlines, placing the optional firstItem ahead of headlineItems. The
 * lead row shows an image and a two-line title with the label hidden. Every other row hides the
 * image and shows a label colored by the panel. Views are recycled through a HeadlinesViewHolder
 * kept in each view's tag.
 */
package cn.ixlenia.biz.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.lib.util.TimeFormatter;
import cn.ixlenia.model.pojo.AdItem;
import cn.ixlenia.module.image.ImageLoader;

public class HeadlinesAdapter extends BaseAdapter {

    public HeadlinesAdapter(HeadlinesPanel panel) {
        headlinesPanel = panel;
    }

    /**
     * Example: with firstItem set and 3 headlines the count is 4; with no firstItem and a null
     * list it is 0.
     */
    public int getCount() {
        return (headlinesPanel.headlineItems != null ? headlinesPanel.headlineItems.size() : 0)
                + (headlinesPanel.firstItem != null ? 1 : 0);
    }

    public Object getItem(int position) {
        if (position == 0 && headlinesPanel.firstItem != null) {
            return headlinesPanel.firstItem;
        }
        // When firstItem exists, list indices shift by one, so position 2 maps to
        // headlineItems.get(1).
        if (headlinesPanel.firstItem != null) {
            position--;
        }
        return headlinesPanel.headlineItems.get(position);
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup container) {
        HeadlinesViewHolder holder;
        // New rows are inflated without a parent, and their children are cached in the holder so
        // later binds skip findViewById.
        if (convertView == null) {
            convertView = headlinesPanel.inflater.inflate(R.layout.home_page_top_news_item, null);
            holder = new HeadlinesViewHolder(headlinesPanel);
            holder.title1 = (TextView) convertView.findViewById(R.id.tvTitle1);
            holder.title2 = (TextView) convertView.findViewById(R.id.tvTitle2);
            holder.label = (TextView) convertView.findViewById(R.id.tvLabel);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            convertView.setTag(holder);
        } else {
            holder = (HeadlinesViewHolder) convertView.getTag();
        }
        // A recycled view may last have shown either kind of row, so both branches set icon and
        // label visibility and max lines again.
        AdItem item;
        if (position == 0 && headlinesPanel.firstItem != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.GONE);
            item = headlinesPanel.firstItem;
            ImageLoader.loadImage(holder.icon, item.imageUrl,
                    headlinesPanel.picWidth, headlinesPanel.picHeight,
                    headlinesPanel.cornerRadius, R.drawable.default_icon_9u);
            holder.title1.setMaxLines(2);
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.label.setVisibility(View.VISIBLE);
            if (headlinesPanel.firstItem != null) {
                position--;
            }
            item = (AdItem) headlinesPanel.headlineItems.get(position);
            holder.label.setText(item.label);
            // pickColor gets the shifted list index. A result of -1 hides the label but keeps its
            // space (INVISIBLE); any other value is used as a background resource.
            int color = headlinesPanel.pickColor(position, item.label);
            if (color != -1) {
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setBackgroundResource(color);
            } else {
                holder.label.setVisibility(View.INVISIBLE);
            }
            holder.title1.setMaxLines(1);
        }
        if (item != null) {
            holder.title1.setText(item.article.title);
            int commentCount = item.commentCount;
            // A comment count of -1 gives an empty string, so the second line then starts with the
            // space before the time.
            String commentStr = (commentCount != -1) ? headlinesPanel.context.getString(
                    R.string.comment_total, commentCount)
                    : "";
            String timeStr = TimeFormatter.format(headlinesPanel.context, item.date, item.time);
            holder.title2.setText(commentStr + " " + timeStr);
        }
        return convertView;
    }

    final HeadlinesPanel headlinesPanel;
}
