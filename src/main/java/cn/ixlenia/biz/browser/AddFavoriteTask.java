/*
 * Runnable that calls the page's addFavorite with the URL captured at construction, on whichever
 * thread runs it.
 */
package cn.ixlenia.biz.browser;

/** Adds the detail page's game to the favourites (copies its icon, so off the main thread). */
class AddFavoriteTask implements Runnable {

    final GameDetailPage page;
    final String url;

    AddFavoriteTask(GameDetailPage page, String url) {
        this.page = page;
        this.url = url;
    }

    @Override
    public void run() {
        page.addFavorite(url);
    }
}
