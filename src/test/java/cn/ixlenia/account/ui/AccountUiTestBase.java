/*
 * Shared setup for the account screen tests: each test gets a new SignInServer, an activity to
 * host pages, an emptied account history and a listener on the application's event bus.
 * SWITCH_PAGE requests are collected in opened and POP_PAGE events counted in pops, so a test can
 * check where a screen navigated without a page stack; pageStack builds one when pages must really
 * open. waitUntil and settle bridge worker-thread requests and main-looper callbacks, and the
 * login helpers put an account into a known state through the back end.
 */
package cn.ixlenia.account.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.base.page.PageManager;
import cn.ixlenia.module.event.DownloadEventListener;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;
import cn.ixlenia.stubs.SignInServer;

/** The screens against the sign-in stand-in; records the page requests they send. */
abstract class AccountUiTestBase {
    SignInServer server;
    Activity activity;
    /**
     * Every page request in the order sent; lastOpened and openedPage read from it.
     */
    final List<PageRequest> opened = new ArrayList<PageRequest>();
    int pops;
    PageManager pages;
    private final DownloadEventListener recorder = new DownloadEventListener() {
        @Override
        public void onEvent(DownloadEventMessage msg) {
            if (msg.type == EventType.SWITCH_PAGE) {
                opened.add((PageRequest) msg.data);
            } else if (msg.type == EventType.POP_PAGE) {
                pops++;
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
        server.start();
        ApiClient.setBaseUrl(server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Logging out and deleting every stored account record starts each test with an empty
        // history, which the history-list test counts on when it expects exactly two rows.
        AccountController.getInstance().clearCurrentLogin();
        for (Object r : AccountStore.getDao().getAccounts()) {
            AccountStore.getDao().delete((AccountRecord) r);
        }
        NineGameClientApplication.getInstance().getEventBus().register(EventType.SWITCH_PAGE, recorder);
        NineGameClientApplication.getInstance().getEventBus().register(EventType.POP_PAGE, recorder);
    }

    @After
    public void stopServer() {
        // Only set when the test called pageStack, hence the null check.
        if (pages != null) {
            pages.onDestroy();
        }
        // Unregistering keeps this test's recorder from collecting the next test's events, since
        // each test registers its own.
        NineGameClientApplication.getInstance().getEventBus().unregister(recorder);
        server.stop();
    }

    /** Runs the main looper until the condition holds (the requests run on worker threads). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one already true returns at once;
        // otherwise the main looper is idled every 20 ms until it holds or 10 seconds pass, then
        // idled once more so callbacks posted with the final change also run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending requests finish, for checks that nothing happened. */
    static void settle() throws Exception {
        // Ten rounds of idle plus a 20 ms sleep, about 200 ms, give worker requests time to post
        // results; a check that nothing happened is only as strong as that window.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A page stack over the activity, as MainActivity keeps one: it opens the pages asked for. */
    PageManager pageStack() {
        pages = new PageManager(activity, new FrameLayout(activity));
        return pages;
    }

    PageRequest lastOpened() {
        // Null when no page has been requested yet.
        return opened.isEmpty() ? null : opened.get(opened.size() - 1);
    }

    boolean openedPage(PageIds id) {
        for (PageRequest r : opened) {
            if (r.first == id) {
                return true;
            }
        }
        return false;
    }

    /** Logs in with an SMS code through the back end. */
    void smsLogin(String phone) {
        LoginController.sendSmsCode(phone, "");
        LoginInfo info = new LoginInfo();
        info.setUserName(phone);
        info.setLoginType(3);
        // The code is read from the server, so the login succeeds without any screen.
        info.setCaptchaCode(server.getSmsCode(phone));
        assertTrue(LoginController.login(info).isSuccess());
    }

    /** A phone with a ticket in the history, as an SMS-code login leaves it; then logged out. */
    void phoneWithTicket(String phone) {
        smsLogin(phone);
        // The stored ticket and history entry remain after the login; the session is cleared and
        // loggedIn set false so the screens see a logged-out state with the phone in history.
        AccountController.getInstance().clearCurrentLogin();
        AccountState.loggedIn = false;
    }
}
