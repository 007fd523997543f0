/*
 * Lists favourited games and bookmarked forum threads in one list and routes each tap or removal
 * by the entry's type. FavoriteDao and Bookmark are fetched once when the page is built, and fill
 * reads both in full each time it runs. A row keeps the entry object itself, which open and remove
 * receive back.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.util.Pair;

import java.util.List;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.model.database.Bookmark;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.FavoriteDao;
import cn.ixlenia.model.pojo.FavoriteGame;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

/**
 * The menu's "收藏夹": the games favourited on their detail pages and the forum threads
 * bookmarked in the forum page. A tap opens the game's detail page or the thread in the forum page.
 */
public class FavoritePage extends MenuListPage {

    private final FavoriteDao favorites = DaoFactory.getDao(FavoriteDao.class);
    private final Bookmark bookmarks = DaoFactory.getDao(Bookmark.class);

    public FavoritePage(Context context) {
        super(context, R.string.menu_favorite, R.string.favorite_empty, R.string.favorite_remove);
    }

    @Override
    void fill() {
        // Games come first, then threads, and each group's heading appears only when that group
        // has rows, so an empty group shows no empty heading.
        List<FavoriteGame> games = favorites.getAll();
        List<Pair<String, String>> threads = bookmarks.getAll();
        if (!games.isEmpty()) {
            addHeading(R.string.favorite_games);
        }
        for (FavoriteGame game : games) {
            addRow(game.gameName, game);
        }
        if (!threads.isEmpty()) {
            addHeading(R.string.favorite_threads);
        }
        for (Pair<String, String> thread : threads) {
            // A thread row shows the Pair's first value, while its second value is the key that
            // open and remove use.
            addRow(thread.first, thread);
        }
    }

    @Override
    void open(Object entry) {
        // Anything that is not a FavoriteGame is treated as a thread Pair, which holds because
        // fill adds only these two kinds.
        if (entry instanceof FavoriteGame) {
            PageJumper.openGameDetailPage(((FavoriteGame) entry).gameId);
        } else {
            // The thread's second value goes to the forum page as the PageRequest's parameter.
            eventBus.post(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_FORUM, ((Pair) entry).second), 3);
        }
    }

    @Override
    void remove(Object entry) {
        if (entry instanceof FavoriteGame) {
            favorites.remove(((FavoriteGame) entry).gameId);
        } else {
            // The bookmark is removed by the same second value that fill stored.
            bookmarks.removeBookmark((String) ((Pair) entry).second);
        }
    }
}
