/*
 * Handles a tap on a follow button in a NewGameExpectPanel list. It looks up the game by the row
 * position bound at creation and asks the panel to follow it, then updates the button, shows the
 * panel's shared dialog and sends click statistics.
 */
package cn.ixlenia.biz.main;

import android.view.View;
import android.widget.Button;

import cn.ixlenia.R;
import cn.ixlenia.biz.main.common.PositionClickListener;
import cn.ixlenia.biz.stat.EventStatReporter;
import cn.ixlenia.biz.stat.StatHelper;
import cn.ixlenia.model.pojo.AdGameData;
import cn.ixlenia.model.pojo.AdStatData;

public class FollowButtonListener extends PositionClickListener {

    public FollowButtonListener(NewGameExpectPanel panel, int position) {
        super(position);
        this.panel = panel;
    }

    @Override
    public void onItemClick(View v, int position) {
        // A null games list yields null data, and then only the position statistic below is sent.
        AdGameData data = panel.games != null ? (AdGameData) panel.games.get(position) : null;
        if (data != null) {
            // The button is disabled and relabeled only when follow returns true, but the dialog
            // is shown whenever data exists. v must be a Button for the cast.
            if (panel.follow(data)) {
                v.setEnabled(false);
                ((Button) v).setText(R.string.followed);
                EventStatReporter.getInstance()
                        .addEvent("btn_bookonlinegame`sy_xyqdb`" + data.gameId + "`");
            }
            panel.dialog.setTitle(panel.context.getString(R.string.follow_success));
            panel.dialog.setMessage(panel.context.getString(R.string.follow_notice));
            panel.dialog.setDescription(
                    panel.context.getString(R.string.follow_notice_desc));
            panel.dialog.setButtonText(panel.context.getString(R.string.know));
            panel.dialog.show(false, false);
            AdStatData.report(data.statData, "ad_click");
        }
        // The reported slot is position + 2, so row 0 reports "2". A gameId of 0 is sent as null.
        StatHelper.reportWithPosition(null, "index", "xyqdb",
                data != null && data.gameId != 0 ? "" + data.gameId : null, null,
                String.valueOf(position + 2));
    }

    final NewGameExpectPanel panel;
}
