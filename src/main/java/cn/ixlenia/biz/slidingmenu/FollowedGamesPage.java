/*
 * Lists the games stored in InterestedGameDao and opens or unfollows each one. fill builds one row
 * per game, open goes to the game's detail page, and remove passes the game's id and package to
 * PushNoticeManager.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.text.TextUtils;

import cn.ixlenia.R;
import cn.ixlenia.biz.installedgames.PushNoticeManager;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.InterestedGameDao;
import cn.ixlenia.model.pojo.InterestedGame;

/**
 * The menu's "我的关注": the games followed on the home screen's new-game panel, each with the
 * notice the app stored for it. A tap opens the game's detail page; unfollow goes the way of the
 * pages' unbookGame.
 */
public class FollowedGamesPage extends MenuListPage {

    public FollowedGamesPage(Context context) {
        super(context, R.string.menu_my_follow, R.string.followed_games_empty, R.string.unfollow);
    }

    @Override
    void fill() {
        for (InterestedGame game : DaoFactory.getDao(InterestedGameDao.class).getAll()) {
            // A game without a title is labelled by its package name.
            String name = game.title != null ? game.title : game.packageName;
            // A non-empty summary goes on a second line under the name, and an empty or null one
            // leaves the name alone.
            addRow(TextUtils.isEmpty(game.summary) ? name : name + "\n" + game.summary, game);
        }
    }

    @Override
    void open(Object entry) {
        PageJumper.openGameDetailPage(((InterestedGame) entry).gameId);
    }

    @Override
    void remove(Object entry) {
        InterestedGame game = (InterestedGame) entry;
        // The unfollow goes through PushNoticeManager rather than the DAO directly, with the
        // game's id and package name.
        PushNoticeManager.getInstance().unfollowGame(context, game.gameId, game.packageName, true);
    }
}
