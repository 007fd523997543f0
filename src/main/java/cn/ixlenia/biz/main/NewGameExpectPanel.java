/*
 * onShow asks HomePanel for the new-game-expect data with a message tied to this panel, and onHide
 * removes that request. The reply arrives in handleMessage, which parses the list into games and
 * then shows or hides the panel. follow checks the interested-game DAO through FollowManager and
 * adds the game through PushNoticeManager. FollowDialog only stores its texts until show builds an
 * AlertDialog from them.
 */
package cn.ixlenia.biz.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.base.page.PageLifecycle;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.main.common.BasePanel;
import cn.ixlenia.lib.util.JsonUtil;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.model.pojo.AdGameData;
import cn.ixlenia.model.pojo.InterestedGame;

import java.util.List;

/**
 * Home panel of the most expected new games (top five, NewGameExpectAdapter), each with a follow
 * button: following adds the game to the followed games and tells the user in a dialog.
 */
public class NewGameExpectPanel extends BasePanel implements PageLifecycle {

    /** The game list's key in the result bundle of the new-game-expect request (4801, ColumnGameList). */
    static final String DATA_KEY = "list";

    /**
     * Each non-empty reply replaces the whole list, and the adapter is notified after the swap.
     */
    List games;
    final FollowManager followManager = new FollowManager();
    final FollowDialog dialog;
    private final NewGameExpectAdapter adapter;

    public NewGameExpectPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this panel itself, so the layout's views become its children and the
        // findViewById calls below find them.
        inflater.inflate(R.layout.home_page_new_game_expect_panel, this);
        ((TextView) findViewById(R.id.headerLayout).findViewById(R.id.tvTitle)).setText(R.string.new_game_expect);
        adapter = new NewGameExpectAdapter(this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // Built once and reused; every show creates a new AlertDialog from the texts stored at
        // that moment.
        dialog = new FollowDialog(context);
    }

    @Override
    public void onShow(int flag) {
        // Every show sends a new request, so the data is fetched again each time the panel
        // appears.
        HomePanel.getInstance().sendMessage(
                HomePanel.getInstance().obtainMessage(this, MessageType.MESSAGE_NEW_GAME_EXPECT));
    }

    @Override
    public void onHide() {
        HomePanel.getInstance().removeHandler(MessageType.MESSAGE_NEW_GAME_EXPECT, this);
    }

    @Override
    public void onPause(int flag) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        String json = msg.getData().getString(DATA_KEY);
        // Null or empty text hides the panel through STATE_EMPTY and leaves games and the adapter
        // as they were.
        if (TextUtils.isEmpty(json)) {
            setLoadState(STATE_EMPTY, true);
        } else {
            games = AdGameData.parseList(JsonUtil.parseArray(json));
            setLoadState(STATE_SHOWN, true);
            adapter.notifyDataSetChanged();
        }
        // Returns true for every reply, whether it held data or was empty.
        return true;
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /** Follows the game; true when it was not followed before. */
    boolean follow(AdGameData data) {
        // A game that is already followed gives false without anything being written.
        if (followManager.isFollowed(data.gameId)) {
            return false;
        }
        InterestedGame game = new InterestedGame(0, data.gameId, data.packageName, data.gameName, "",
                data.iconUrl, null);
        // A result of 0 or more from addInterestedGame counts as added; a negative result gives
        // false.
        return PushNoticeManager.getInstance().addInterestedGame(game, true) >= 0;
    }

    /** Which games the user follows. */
    static class FollowManager {
        boolean isFollowed(int gameId) {
            // Looks up the DAO on every call, so the answer follows the database at that moment.
            return DaoFactory.getDao(InterestedGameDao.class).isInterested(gameId);
        }
    }

    /** The notice shown after a follow: title, message, a smaller description and one button. */
    static class FollowDialog {
        private final Context context;
        private String title;
        private String message;
        private String description;
        private String buttonText;

        FollowDialog(Context context) {
            this.context = context;
        }

        void setTitle(String title) {
            this.title = title;
        }

        void setMessage(String message) {
            this.message = message;
        }

        void setDescription(String description) {
            this.description = description;
        }

        void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        /** cancelable: closed by back or a tap outside; the second flag is unused here. */
        void show(boolean cancelable, boolean unused) {
            // The description goes on its own line under the message only when it is set; the
            // button has no listener, so a tap only closes the dialog.
            new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message + (description != null ? "\n" + description : ""))
                    .setPositiveButton(buttonText, null).setCancelable(cancelable).show();
        }
    }
}
