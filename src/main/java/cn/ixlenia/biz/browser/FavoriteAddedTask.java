/*
 * Runnable that shows the success toast through the detail page's host, with no icon.
 */
package cn.ixlenia.biz.browser;

/** Tells the user the game was added to the favourites. */
class FavoriteAddedTask implements Runnable {

    final GameDetailPage page;

    FavoriteAddedTask(GameDetailPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.host.showToast("收藏成功!", null, 0, 0);
    }
}
