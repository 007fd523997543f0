/*
 * Shows at most five games from NewGameExpectPanel.games as ranked rows. Each row's follow button
 * takes its state from the panel's follow manager, and its click goes to a FollowButtonListener
 * bound to the row position.
 */
package cn.ixlenia.biz.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.util.UiUtil;
import cn.ixlenia.model.pojo.AdGameData;

class NewGameExpectAdapter extends BaseAdapter {

    NewGameExpectAdapter(NewGameExpectPanel panel) {
        this.panel = panel;
    }

    public int getCount() {
        // Capped at five: 8 games give 5 rows, 3 give 3, and a null list gives 0.
        return panel.games != null
                ? ((panel.games.size() > 5) ? 5 : panel.games.size())
                : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup container) {
        NewGameExpectViewHolder holder;
        if (convertView == null) {
            convertView = panel.inflater.inflate(R.layout.home_page_new_game_expect_listview_item,
                    null);
            holder = new NewGameExpectViewHolder(panel);
            holder.appName = (TextView) convertView.findViewById(R.id.tvAppName);
            holder.state = (TextView) convertView.findViewById(R.id.tvState);
            holder.num = (TextView) convertView.findViewById(R.id.tvNum);
            holder.rank = (TextView) convertView.findViewById(R.id.tvRank);
            holder.button = (Button) convertView.findViewById(R.id.btnItemButton);
            convertView.setTag(holder);
        } else {
            holder = (NewGameExpectViewHolder) convertView.getTag();
        }
        // Rank text is 1-based. Rows 0 and 1 get their own badges, and every later row shares the
        // third.
        holder.rank.setText("" + (position + 1));
        if (position == 0) {
            holder.rank.setBackgroundResource(R.drawable.home_icon_no_1);
        } else if (position == 1) {
            holder.rank.setBackgroundResource(R.drawable.home_icon_no_2);
        } else {
            holder.rank.setBackgroundResource(R.drawable.home_icon_no_3);
        }
        AdGameData data = (AdGameData) panel.games.get(position);
        holder.appName.setText(data.gameName);
        holder.state.setText(UiUtil.getStateText(data));
        holder.num.setText(AdGameData.getNumText(data));
        boolean followed = panel.followManager.isFollowed(data.gameId);
        // An onlineStatus of 0 disables the button and keeps the follow label even if the game is
        // followed. Otherwise the button is enabled only while the game is not followed, and a
        // followed game shows the followed label.
        boolean onLine = data.onlineStatus == 0;
        holder.button.setEnabled(!onLine && !followed);
        holder.button.setText(!onLine && followed ? R.string.followed : R.string.follow);
        // A new listener is made on each bind because a recycled row may now show a different
        // position.
        holder.button.setOnClickListener(new FollowButtonListener(panel, position));
        return convertView;
    }

    final NewGameExpectPanel panel;
}
