/*
 * Keeps an ordered list of pages for one activity and adds their views to a container, with the
 * top page last. SWITCH_PAGE and POP_PAGE bus events reach onEvent, which acts only when this
 * manager is the static current one and is not destroyed. open builds a page through createPage
 * and show puts it on top, while closeTop and onBackPressed take pages off and resume the one
 * beneath. The activity must forward onResume, onPause, onDestroy and back presses so the stack,
 * the current manager and the bus registration stay correct.
 */
package cn.ixlenia.biz.base.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.dialog.SmsCodeSendDialog;
import cn.ixlenia.biz.account.dialog.SmsLoginDialog;
import cn.ixlenia.biz.account.dialog.TicketLoginDialog;
import cn.ixlenia.biz.account.dialog.UcidRegisterDialog;
import cn.ixlenia.biz.account.dialog.UcidRegisterSuccDialog;
import cn.ixlenia.biz.account.ui.AccountManagerPage;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.account.ui.ChangePasswordPage;
import cn.ixlenia.biz.account.ui.LicensePage;
import cn.ixlenia.biz.account.ui.LoginPage;
import cn.ixlenia.biz.account.ui.SmsCodeSendPage;
import cn.ixlenia.biz.account.ui.SmsLoginPage;
import cn.ixlenia.biz.account.ui.TicketLoginPage;
import cn.ixlenia.biz.browser.ForumPage;
import cn.ixlenia.biz.browser.GameDetailPage;
import cn.ixlenia.biz.browser.RemotePage;
import cn.ixlenia.biz.browser.SpecialWebPage;
import cn.ixlenia.biz.browser.TitledWebPage;
import cn.ixlenia.biz.search.SearchPage;
import cn.ixlenia.biz.search.SearchResultPage;
import cn.ixlenia.biz.slidingmenu.FavoritePage;
import cn.ixlenia.biz.slidingmenu.FollowedGamesPage;
import cn.ixlenia.biz.slidingmenu.SpaceManagerPage;
import cn.ixlenia.biz.slidingmenu.AboutPage;
import cn.ixlenia.biz.slidingmenu.FeedbackPage;
import cn.ixlenia.biz.slidingmenu.SettingsPage;
import cn.ixlenia.biz.util.PageJumper;
import cn.ixlenia.module.event.DownloadEventBus;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.module.log.Logger;

/**
 * The stack of pages shown over an activity's screen. It opens the page of a SWITCH_PAGE request
 * ({@link PageRequest}: the {@link PageIds} and the data handed to the page) on top of the given
 * container, and closes the top page on POP_PAGE or back (the page's own
 * {@link BasePanel#onBackPressed()} first).
 * <p>
 * Only the manager of the activity in front answers the bus: the one made or resumed last.
 */
public class PageManager implements DownloadEventListener {

    /**
     * Static, so the last manager constructed or resumed answers bus events, even though every
     * manager stays registered until its onDestroy.
     */
    private static PageManager current;

    private final Activity activity;
    private final ViewGroup container;
    private final List<BasePanel> pages = new ArrayList<BasePanel>();
    /**
     * Maps each open page to the id it was created for, so open can recognise a repeated request
     * for the top page.
     */
    private final Map<BasePanel, PageIds> pageIds = new HashMap<BasePanel, PageIds>();
    private final DownloadEventBus bus;
    private boolean finishActivityWhenEmpty;
    /**
     * Set by onDestroy; onEvent then ignores any message still delivered.
     */
    private boolean destroyed;

    public PageManager(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        this.bus = NineGameClientApplication.getInstance().getEventBus();
        // Registers in the constructor and stays registered until onDestroy; both event types
        // arrive at onEvent.
        bus.register(EventType.SWITCH_PAGE, this);
        bus.register(EventType.POP_PAGE, this);
        // A new manager takes over at once, before its activity resumes.
        current = this;
    }

    /** The manager of the activity in front, or null. */
    public static PageManager getCurrent() {
        return current;
    }

    /** For a message box: its activity ends when its last page closes. */
    public void setFinishActivityWhenEmpty(boolean finish) {
        this.finishActivityWhenEmpty = finish;
    }

    @Override
    public void onEvent(DownloadEventMessage msg) {
        // Every registered manager receives the event; only the current, live one acts on it.
        if (current != this || destroyed) {
            return;
        }
        switch (msg.type) {
        case SWITCH_PAGE:
            PageRequest request = (PageRequest) msg.data;
            // The request must carry a PageIds in first; other requests, and a null one, are
            // dropped without a log entry.
            if (request != null && request.first instanceof PageIds) {
                open((PageIds) request.first, request.second);
            }
            break;
        case POP_PAGE:
            closeTop();
            break;
        default:
            break;
        }
    }

    /**
     * Opens the page for the id with its data; an id with no page here is only logged. An account
     * page asked for again while it is on top (a resent SMS code) takes the new data instead.
     */
    public BasePanel open(PageIds id, Object data) {
        BasePanel top = getTopPage();
        // If an account page is on top and the same id is requested again, show runs on that page
        // again instead of stacking a copy. A different id, or a non-account page on top, always
        // leads to a new page.
        if (top instanceof AccountPage && pageIds.get(top) == id) {
            top.show(data);
            return top;
        }
        BasePanel page = createPage(id);
        if (page == null) {
            Logger.warn("PageManager: no page for " + id);
            return null;
        }
        // A String from the caller is kept as the URL; anything else, null included, is replaced
        // by the gift URL.
        if (id == PageIds.PAGE_ID_MY_GIFT && !(data instanceof String)) {
            // My gifts: the gift page's tab 4, as the sliding menu opens it.
            data = PageJumper.getHtmlRootUrl(activity) + "/gift.html?tabIndex=4";
        }
        // Recorded before show, so the page's id is already known while it opens.
        pageIds.put(page, id);
        show(page, data);
        return page;
    }

    /** Puts a page on top of the stack and shows it with its data. */
    public void show(BasePanel page, Object data) {
        BasePanel below = getTopPage();
        // Every push records the class name of the page beneath, or an empty string for the first
        // page; commit writes synchronously on the calling thread.
        NineGameClientApplication.getInstance().getPreferences().edit()
                .putString("pref_key_from_which_page",
                        below == null ? "" : below.getClass().getName())
                .commit();
        // A dialog leaves the page below visible and running; a normal page pauses it and takes it
        // out of layout with GONE.
        if (below != null && page.displayType == DisplayType.TYPE_NORMAL) {
            below.onPause();
            below.getView().setVisibility(View.GONE);
        }
        pages.add(page);
        container.addView(page.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A clickable root consumes touches, so taps on empty parts of the page do not fall
        // through to the views beneath.
        page.getView().setClickable(true);
        page.show(data);
    }

    public BasePanel getTopPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public boolean hasPages() {
        return !pages.isEmpty();
    }

    /** How many account pages lie on top of the stack, one over the other. */
    public int countAccountPages() {
        int count = 0;
        // Counts from the top down and stops at the first non-account page. Two account pages over
        // a non-account page give 2, and a non-account page on top gives 0.
        while (count < pages.size() && pages.get(pages.size() - 1 - count) instanceof AccountPage) {
            count++;
        }
        return count;
    }

    /** Closes the top page; false when there is none. */
    public boolean closeTop() {
        if (pages.isEmpty()) {
            return false;
        }
        // The page leaves the list before it is closed, so getTopPage below already sees the page
        // beneath.
        BasePanel page = pages.remove(pages.size() - 1);
        close(page);
        BasePanel top = getTopPage();
        if (top != null) {
            // The new top is shown and resumed whether a normal page had hidden it or a dialog had
            // left it visible.
            top.getView().setVisibility(View.VISIBLE);
            top.onResume();
        } else if (finishActivityWhenEmpty) {
            activity.finish();
        }
        return true;
    }

    private void close(BasePanel page) {
        pageIds.remove(page);
        // The view is detached before hide runs, so the page's own hide and release see it out of
        // the container.
        container.removeView(page.getView());
        page.hide();
        if (page instanceof BaseDialog) {
            ((BaseDialog) page).release();
        }
    }

    /**
     * Back: the top page may handle it itself; otherwise it is closed.
     *
     * @return false when no page is open (the activity handles back)
     */
    public boolean onBackPressed() {
        BasePanel top = getTopPage();
        if (top == null) {
            return false;
        }
        // The page keeps back when its onBackPressed returns true; otherwise the top page closes.
        if (!top.onBackPressed()) {
            closeTop();
        }
        // Returns true even when this press closed the last page, so the activity does not also
        // handle it.
        return true;
    }

    public void onResume() {
        // Resuming makes this manager current again, so it answers the bus after another
        // activity's manager had taken over.
        current = this;
        BasePanel top = getTopPage();
        if (top != null) {
            top.onResume();
        }
    }

    public void onPause() {
        BasePanel top = getTopPage();
        if (top != null) {
            top.onPause();
        }
    }

    /** The activity ends: every page is closed and the bus let go. */
    public void onDestroy() {
        // The manager is flagged and unregistered first, so onEvent ignores events while the stack
        // is being emptied.
        destroyed = true;
        bus.unregister(this);
        // Pages close top to bottom; unlike closeTop, the page beneath is neither resumed nor
        // shown.
        while (!pages.isEmpty()) {
            close(pages.remove(pages.size() - 1));
        }
        // Cleared only if no other manager has taken over, so a newer activity's manager stays
        // current.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Several ids share a page class, for example the UCID login page and dialog both build
     * LoginPage; an unlisted id returns null, which open logs and ignores.
     */
    BasePanel createPage(PageIds id) {
        switch (id) {
        case PAGE_ID_GAME_DETAIL:
            return new GameDetailPage(activity);
        case PAGE_ID_FULLSCREEN_COMMON:
            return new SpecialWebPage(activity);
        case PAGE_ID_SPECIAL:
        case PAGE_ID_SPECIAL_DOWNLOAD:
        case PAGE_ID_CATEGORY_DETAIL:
        case PAGE_ID_KEYWORDS_DETAIL:
        case PAGE_ID_GAME_CALENDAR_PAGE:
        case PAGE_ID_GIFT:
        case PAGE_ID_MY_GIFT:
            return new TitledWebPage(activity);
        case PAGE_ID_REMOTE:
        case PAGE_ID_FULLSCREEN_REMOTE:
            return new RemotePage(activity);
        case PAGE_ID_FORUM:
            return new ForumPage(activity);
        case PAGE_ID_SEARCH_VIEW:
            return new SearchPage(activity);
        case PAGE_ID_SEARCH_RESULT:
            return new SearchResultPage(activity);
        case PAGE_ID_MY_INSTERESTED_GAME:
            return new FollowedGamesPage(activity);
        case PAGE_ID_FAVORITE:
            return new FavoritePage(activity);
        case PAGE_ID_SPACE_MANAGER:
            return new SpaceManagerPage(activity);
        case PAGE_ID_ACCOUNT_TICKET_LOGIN:
            return new TicketLoginPage(activity);
        case PAGE_ID_ACCOUNT_SMSCODE_SEND:
            return new SmsCodeSendPage(activity);
        case PAGE_ID_ACCOUNT_SMSCODE_LOGIN:
            return new SmsLoginPage(activity);
        case PAGE_ID_ACCOUNT_MANAGER:
            return new AccountManagerPage(activity);
        case PAGE_ID_ACCOUNT_LICENCE:
            return new LicensePage(activity);
        case PAGE_ID_ACCOUNT_UCID_CHANGE_PASSWORD:
            return new ChangePasswordPage(activity);
        case PAGE_ID_ACCOUNT_UCID_LOGIN:
        case PAGE_ID_ACCOUNT_UCID_LOGIN_DIALOG:
            return new LoginPage(activity);
        case PAGE_ID_ACCOUNT_TICKET_LOGIN_DIALOG:
            return new TicketLoginDialog(activity);
        case PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG:
            return new SmsCodeSendDialog(activity);
        case PAGE_ID_ACCOUNT_SMSCODE_LOGIN_DIALOG:
            return new SmsLoginDialog(activity);
        case PAGE_ID_ACCOUNT_UCID_REGISTER:
        case PAGE_ID_ACCOUNT_UCID_REGISTER_DIALOG:
            return new UcidRegisterDialog(activity);
        case PAGE_ID_ACCOUNT_UCID_REGISTERSUCC_DIALOG:
            return new UcidRegisterSuccDialog(activity);
        case PAGE_ID_SETTINGS_PAGE:
            return new SettingsPage(activity);
        case PAGE_ID_ABOUT:
            return new AboutPage(activity);
        case PAGE_ID_FEEDBACK:
            return new FeedbackPage(activity);
        default:
            return null;
        }
    }
}
