/*
 * Runs the password screens against the SignInServer: the login page refuses a wrong password with
 * a toast and opens the account manager on the right one, and through a real page stack the
 * manager's change-password page rejects an empty new password, reports a wrong old one and makes
 * only the new password work for the next login. Accounts are registered through the back end, and
 * the returned ucid is typed as the account name.
 */
package cn.ixlenia.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.a.controller.RegisterController;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.core.net.request.LoginRequest;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.AccountManagerPage;
import cn.ixlenia.biz.account.ui.ChangePasswordPage;
import cn.ixlenia.biz.account.ui.LoginPage;
import cn.ixlenia.biz.base.page.BasePanel;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest extends AccountUiTestBase {

    /** Registers an account with the password and returns its ucid, logged out. */
    private static String register(String password) {
        // Only a password is set; the server's ucid is then the name to log in with, returned as a
        // string to type into the account field.
        LoginRequest request = new LoginRequest();
        request.setPassword(password);
        ApiResult registered = RegisterController.register(1, request);
        assertTrue(registered.isSuccess());
        AccountController.getInstance().clearCurrentLogin();
        return registered.getData().optString("ucid");
    }

    /** Types the account and password on the login page and taps login. */
    private static void logIn(BasePanel page, String account, String password) {
        ((EditText) page.findView(R.id.account_ucidlogin_account_edittext)).setText(account);
        ((EditText) page.findView(R.id.account_ucidlogin_password_edittext)).setText(password);
        page.findView(R.id.account_ucidlogin_login_button).performClick();
    }

    private static String lastToast() {
        // The text is taken from the latest toast's view, so this only works for toasts whose view
        // is a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() throws Exception {
        String ucid = register("pass1234");
        LoginPage page = new LoginPage(activity);
        page.show(null);
        // Counting toasts before the tap lets waitUntil wait for a new toast rather than one shown
        // earlier.
        int toasts = ShadowToast.shownToastCount();
        logIn(page, ucid, "wrong999");
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(AccountState.loggedIn);
        // A refused login must not navigate anywhere.
        assertFalse(openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));

        logIn(page, ucid, "pass1234");
        waitUntil(() -> openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));
        assertTrue(AccountState.loggedIn);
    }

    @Test
    public void managerChangesThePasswordAndOnlyTheNewOneLogsInNext() throws Exception {
        String ucid = register("pass1234");
        logIn(pageStack().open(PageIds.PAGE_ID_ACCOUNT_UCID_LOGIN, null), ucid, "pass1234");
        // A successful login from the stack's login page must leave the manager on top.
        waitUntil(() -> pages.getTopPage() instanceof AccountManagerPage);
        pages.getTopPage().findView(R.id.account_manager_changepassword_button).performClick();
        ChangePasswordPage page = (ChangePasswordPage) pages.getTopPage();
        EditText oldPassword = (EditText) page.findView(R.id.account_ucidchangepassword_oldpassword_edittext);
        EditText newPassword = (EditText) page.findView(R.id.account_ucidchangepassword_newpassword_edittext);
        View submit = page.findView(R.id.account_ucidchangepassword_submit_button);

        // Refused here: an empty new password reaching the server would become the password.
        oldPassword.setText("pass1234");
        submit.performClick();
        // No request is expected for an empty new password, so a settle is enough before reading
        // the toast.
        settle();
        assertEquals("请输入新密码", lastToast());
        oldPassword.setText("wrong999");
        newPassword.setText("next5678");
        submit.performClick();
        waitUntil(() -> "原密码错误".equals(lastToast()));
        // The new-password field still holds next5678, so only the old password changes for this
        // attempt, after which the stack must return to the manager.
        oldPassword.setText("pass1234");
        submit.performClick();
        waitUntil(() -> pages.getTopPage() instanceof AccountManagerPage);

        pages.getTopPage().findView(R.id.account_manager_changeaccount_button).performClick();
        LoginPage login = new LoginPage(activity);
        login.show(null);
        logIn(login, ucid, "pass1234");
        // The old password is refused once changed, so loggedIn stays false until the new one is
        // used.
        waitUntil(() -> "密码错误，请重新输入".equals(lastToast()));
        assertFalse(AccountState.loggedIn);
        logIn(login, ucid, "next5678");
        waitUntil(() -> AccountState.loggedIn);
    }
}
