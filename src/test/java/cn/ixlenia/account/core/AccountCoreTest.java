/*
 * Drives the account back end against a SignInServer started fresh for each test: registration,
 * password, SMS-code and ticket logins, the asynchronous LoginManager callbacks, heartbeat refresh
 * and re-login, password and nickname changes, and log-out. setUp points ApiClient at the new
 * server and wipes the static session fields, caches and prefs, so every test begins logged out
 * with no remembered account. Helpers build LoginInfo forms (type 0 for account and password, type
 * 3 for phone), and a reflective helper runs one heartbeat tick on the calling thread so
 * timer-driven behaviour can be checked without waiting.
 */
package cn.ixlenia.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.controller.LoginController;
import cn.ixlenia.biz.account.a.controller.RegisterController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.core.model.LoginRecord;
import cn.ixlenia.biz.account.core.net.ApiClient;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.core.prefs.LoginPrefs;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.stubs.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Account back end against the sign-in stand-in (stubs/java/cn/ixlenia/stubs/SignInServer.java):
 * password, SMS-code, ticket and auto-login, registration, heartbeat refresh and background
 * re-login, password change and log-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class AccountCoreTest {

    /**
     * Phone number shared by the SMS-code and ticket tests; the code the server issues for it is
     * read back with getSmsCode.
     */
    private static final String PHONE = "13800138000";

    private SignInServer server;
    private AccountController controller;

    @Before
    public void setUp() throws Exception {
        // A new server per test means no registered account, session or SMS code carries over from
        // an earlier test; ApiClient has to point at its URL before any request is made.
        server = new SignInServer();
        server.start();
        ApiClient.setBaseUrl(server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Clearing appContext first lets the assertSame below prove that constructing
        // AccountController stores this application there, rather than a value left by an earlier
        // test.
        AccountState.appContext = null;
        controller = new AccountController(app);
        assertSame(app, AccountState.appContext);
        // static state survives between tests in one sandbox
        LoginController.cancelRefreshTimer();
        AccountStore.getCacheDao().flush();
        LoginPrefs.clearCache();
        // Empty sid, ucid 0 and loggedIn false are the logged-out starting point; assertions such
        // as loggedIn staying false after a refused login only mean something if no earlier
        // session is left here.
        AccountState.sid = "";
        AccountState.ucid = 0;
        AccountState.loggedIn = false;
        AccountState.currentLogin = null;
        AccountState.defaultAccount = "";
    }

    @After
    public void tearDown() {
        // Cancelled here as well, so a timer started by this test's login can't fire after the
        // server below is stopped or run on into the next test.
        LoginController.cancelRefreshTimer();
        server.stop();
    }

    /**
     * Registers with type 1 and fails the test unless the server accepted it; the returned ucid is
     * what a later login must put into AccountState.ucid.
     */
    private static int register(String name, String password) {
        LoginRequest form = new LoginRequest();
        form.setUserName(name);
        form.setPassword(password);
        ApiResult result = RegisterController.register(1, form);
        assertTrue(result.toString(), result.isSuccess());
        return result.getData().optInt("ucid");
    }

    /**
     * Account-and-password form with login type 0 and encrypt type 0, so the password goes in as
     * typed; tests that check the remembered account pass remember as true.
     */
    private static LoginInfo ucidLogin(String name, String password, boolean remember) {
        LoginInfo info = new LoginInfo();
        info.setLoginType(0);
        info.setUserName(name);
        info.setPassword(password);
        info.setPasswordEncryptType(0);
        info.setRememberMe(remember);
        return info;
    }

    /**
     * Phone form with login type 3, the SMS code as captcha and no password; the ticket test uses
     * the same type with a token instead of a code.
     */
    private static LoginInfo smsLogin(String phone, String code) {
        LoginInfo info = new LoginInfo();
        info.setLoginType(3);
        info.setUserName(phone);
        info.setCaptchaCode(code);
        return info;
    }

    /** Runs one heartbeat tick as the session timer would (a timeout of 0 makes a refresh due). */
    private static void heartbeat() throws Exception {
        Class<?> type = Class.forName("cn.ixlenia.biz.account.a.controller.HeartbeatTask");
        Constructor<?> constructor = type.getDeclaredConstructor(int.class);
        // setAccessible lets the task be built through its declared int constructor even if that
        // constructor isn't public; because the class is named as a string, a rename shows up only
        // when this runs.
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(0)).run();
    }

    @Test
    public void registrationThenPasswordLogin_startsSessionAndRemembersAccount() {
        int ucid = register("player1", "secret123");

        ApiResult result = LoginController.login(ucidLogin("player1", "secret123", true));

        assertTrue(result.toString(), result.isSuccess());
        assertTrue(AccountState.loggedIn);
        assertEquals(ucid, AccountState.ucid);
        assertTrue(server.isSessionValid(AccountState.sid));
        assertEquals("player1", LoginPrefs.getAccountByType(0));
        assertEquals("player1", LoginPrefs.getSavedUcAccount());
        LoginRecord record = AccountStore.getHistory().getRecord("player1");
        assertNotNull(record);
        assertTrue(LoginController.getCredential("player1", 0).length() > 0);
        assertFalse(LoginFacade.isFirstLogin());
    }

    @Test
    public void passwordLogin_wrongPasswordIs101_unknownAccountIs102() {
        register("player1", "secret123");

        ApiResult wrong = LoginController.login(ucidLogin("player1", "nope-nope", false));
        ApiResult unknown = LoginController.login(ucidLogin("nobody", "secret123", false));

        assertEquals(101, wrong.getCode());
        assertEquals("账号或密码错误，请重新输入", wrong.getMessage());
        assertEquals(102, unknown.getCode());
        assertFalse(AccountState.loggedIn);
    }

    @Test
    public void passwordLogin_staleKeyIsRefetchedAndRetried() {
        register("player1", "secret123");
        // rotateKeys changes the server's keys after registration, so a key fetched earlier no
        // longer fits; only success is asserted, which needs the login to fetch the key again and
        // retry.
        server.rotateKeys();

        ApiResult result = LoginController.login(ucidLogin("player1", "secret123", false));

        assertTrue(result.toString(), result.isSuccess());
    }

    @Test
    public void loginManager_runsProgressHooksAndHandsBackResultWithRequest() throws Exception {
        register("player1", "secret123");
        // Hook names are recorded as strings so their order can be checked in one assertion;
        // delivered keeps the result and request handed to onResult.
        final List<String> calls = new ArrayList<String>();
        final Object[] delivered = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        LoginInfo info = ucidLogin("player1", "secret123", false);

        LoginManager.login(info, new AccountCallback() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onResult(Object result, Object request) {
                calls.add("result");
                delivered[0] = result;
                delivered[1] = request;
                done.countDown();
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        // The latch only waits for onResult; the loop then idles the main looper up to 50 times at
        // 20 ms, about one second, until start, result and finish are all recorded, in case a hook
        // is posted to the main looper.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && calls.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[start, result, finish]", calls.toString());
        assertTrue(((ApiResult) delivered[0]).isSuccess());
        // assertSame checks the callback gets back the very LoginInfo instance that was passed in.
        assertSame(info, delivered[1]);
    }

    @Test
    public void smsCodeLogin_storesTicket_wrongCodeIs137() {
        ApiResult sent = LoginController.sendSmsCode(PHONE, null);
        assertTrue(sent.toString(), sent.isSuccess());
        String code = server.getSmsCode(PHONE);
        assertNotNull(code);

        // The wrong code is picked to differ from the issued one: if the server issued 000000 the
        // test sends 111111, otherwise 000000, so the 137 check can never log in by chance.
        ApiResult wrong = LoginController.login(smsLogin(PHONE, "000000".equals(code) ? "111111" : "000000"));
        ApiResult right = LoginController.login(smsLogin(PHONE, code));

        assertEquals(137, wrong.getCode());
        assertTrue(right.toString(), right.isSuccess());
        assertTrue(AccountState.loggedIn);
        // The ticket in the login response must be what the account store keeps for the phone; the
        // ticket test below logs in with that stored value.
        assertEquals(right.getData().optString("ticket"), AccountStore.getAccountDao().getTicket(PHONE));
        assertEquals(PHONE, LoginPrefs.getAccountByType(3));
        assertEquals(3, LoginPrefs.getLastLoginType());
        assertEquals(3, LoginFacade.getLastLoginType());
    }

    @Test
    public void ticketLogin_andAutoLoginAtStart_useStoredTicket() throws Exception {
        LoginController.sendSmsCode(PHONE, null);
        assertTrue(LoginController.login(smsLogin(PHONE, server.getSmsCode(PHONE))).isSuccess());
        String ticket = AccountStore.getDao().getTicket(PHONE);

        LoginInfo byTicket = new LoginInfo();
        byTicket.setLoginType(3);
        byTicket.setUserName(PHONE);
        byTicket.setToken(ticket);
        ApiResult direct = LoginController.login(byTicket);
        // The same form is reused with only its token replaced, so the ticket is the sole
        // difference between the two logins, and the made-up one must be refused with 139.
        byTicket.setToken("forged");
        ApiResult forged = LoginController.login(byTicket);
        assertTrue(direct.toString(), direct.isSuccess());
        assertEquals(139, forged.getCode());

        // a fresh start: session gone, stored ticket and prefs kept
        AccountState.loggedIn = false;
        AccountState.sid = "";
        // Clearing sid and loggedIn and setting the controller to UNLOGINED leaves only the stored
        // ticket and prefs for autoLogin to work from.
        controller.updateLoginState(LoginState.UNLOGINED);
        LoginFacade.autoLogin();
        // autoLogin finishes in the background, so the state is polled up to 300 times at 20 ms,
        // six seconds in all, before the assertions.
        for (int i = 0; i < 300 && controller.getLoginState() != LoginState.LOGINED; i++) {
            Thread.sleep(20);
        }

        assertEquals(LoginState.LOGINED, controller.getLoginState());
        assertTrue(AccountState.loggedIn);
        assertTrue(server.isSessionValid(AccountState.sid));
    }

    @Test
    public void heartbeat_refreshesSid_andLogsInAgainWhenSidInvalid() throws Exception {
        register("player1", "secret123");
        assertTrue(LoginController.login(ucidLogin("player1", "secret123", true)).isSuccess());
        String first = AccountState.sid;

        // The first tick must replace a valid sid with a different valid one; after expireSessions
        // the second tick finds the sid refused and must log in again, giving yet another valid
        // sid while loggedIn stays true.
        heartbeat();
        String refreshed = AccountState.sid;
        assertNotEquals(first, refreshed);
        assertTrue(server.isSessionValid(refreshed));

        server.expireSessions();
        heartbeat();

        assertNotEquals(refreshed, AccountState.sid);
        assertTrue(server.isSessionValid(AccountState.sid));
        assertTrue(AccountState.loggedIn);
    }

    @Test
    public void changePassword_newPasswordIsTheStoredCredential() throws Exception {
        register("player1", "secret123");
        assertTrue(LoginController.login(ucidLogin("player1", "secret123", true)).isSuccess());

        // A wrong old password is refused with the same 101 as a wrong login password and changes
        // nothing, so the following call with the right old password still succeeds.
        ApiResult wrongOld = LoginController.changePassword(1, "not-it", "fresh456");
        ApiResult changed = LoginController.changePassword(1, "secret123", "fresh456");
        assertEquals(101, wrongOld.getCode());
        assertTrue(changed.toString(), changed.isSuccess());

        // background re-login must send the new password
        server.expireSessions();
        heartbeat();
        assertTrue(server.isSessionValid(AccountState.sid));
        // After the change the old password gets 101 and the new one logs in, showing the server
        // holds only the new password.
        assertEquals(101, LoginController.login(ucidLogin("player1", "secret123", false)).getCode());
        assertTrue(LoginController.login(ucidLogin("player1", "fresh456", false)).isSuccess());
    }

    @Test
    public void nicknameUpdate_reachesServer() throws Exception {
        int ucid = register("player1", "secret123");
        assertTrue(LoginController.login(ucidLogin("player1", "secret123", false)).isSuccess());
        // The async result is carried out through this array and the latch, waiting up to 15
        // seconds; the server's nickname for the ucid then shows the update was sent for the
        // logged-in account.
        final ApiResult[] got = new ApiResult[1];
        final CountDownLatch done = new CountDownLatch(1);

        LoginManager.updateNickname("Hero", new AccountCallback() {
            @Override
            public void onResult(Object result, Object request) {
                got[0] = (ApiResult) result;
                done.countDown();
            }
        });
        assertTrue(done.await(15, TimeUnit.SECONDS));

        assertTrue(got[0].toString(), got[0].isSuccess());
        assertEquals("Hero", server.getNickname(ucid));
    }

    @Test
    public void logout_endsSessionAndStopsAutoLogin() {
        register("player1", "secret123");
        assertTrue(LoginController.login(ucidLogin("player1", "secret123", true)).isSuccess());
        // The controller is set to LOGINED by hand so the later assertion shows clearCurrentLogin
        // moves it back to UNLOGINED.
        controller.updateLoginState(LoginState.LOGINED);

        controller.clearCurrentLogin();
        // autoLogin is called straight after log-out; the assertions show the session stays ended,
        // sid empty, with the force-manual pref set.
        LoginFacade.autoLogin();

        assertFalse(controller.isLoggedIn());
        assertEquals("", AccountState.sid);
        assertEquals(LoginState.UNLOGINED, controller.getLoginState());
        assertTrue(LoginPrefs.isForceManual());
    }
}
