/*
 * Exercises the SMS code pages and dialogs. The send page refuses bad numbers without a code ever
 * reaching the server. A valid number makes the server, reached through AccountUiTestBase, store a
 * code, and opens the code-login page with the number as its page data. That page starts a resend
 * countdown when it is shown, and each test that shows it ends by calling stopCountdown. The code
 * read back from server.getSmsCode is typed into the login page to finish the login, after which
 * the login's pages are closed and the account manager is on top.
 */
package cn.ixlenia.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.dialog.SmsCodeSendDialog;
import cn.ixlenia.biz.account.dialog.SmsLoginDialog;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.AccountManagerPage;
import cn.ixlenia.biz.account.ui.SmsCodeSendPage;
import cn.ixlenia.biz.account.ui.SmsLoginPage;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest extends AccountUiTestBase {

    @Test
    public void invalidOrEmptyPhoneIsRefusedWithoutServerCall() throws Exception {
        SmsCodeSendPage page = new SmsCodeSendPage(activity);
        page.show(null);
        EditText phone = (EditText) page.findView(R.id.account_smscodesend_phonenum_edittext);
        // The first click has an empty field and the second a ten-digit number. Neither may store
        // a code on the server or open a page.
        page.findView(R.id.account_smscode_submit_button).performClick();
        phone.setText("2380000003");
        page.findView(R.id.account_smscode_submit_button).performClick();
        settle();
        assertNull(server.getSmsCode("2380000003"));
        assertTrue(opened.isEmpty());
    }

    @Test
    public void pageSendsCodeThenLogsInWithItAndClosesItsPages() throws Exception {
        // Opening the page through the page stack with the number as page data fills in the phone
        // field, as the next assertion checks.
        SmsCodeSendPage send = (SmsCodeSendPage) pageStack().open(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, "13800000031");
        assertEquals("13800000031",
                ((EditText) send.findView(R.id.account_smscodesend_phonenum_edittext)).getText().toString());
        send.findView(R.id.account_smscode_submit_button).performClick();
        // Sending is asynchronous. The login page is pushed over the send page, which the page
        // count of 2 below relies on.
        waitUntil(() -> pages.getTopPage() instanceof SmsLoginPage);
        assertEquals("13800000031", lastOpened().second);
        assertNotNull(server.getSmsCode("13800000031"));

        SmsLoginPage login = (SmsLoginPage) pages.getTopPage();
        // The hint keeps the first three and last four digits and masks the middle four, so
        // 13800000031 shows as 138****0031.
        assertTrue(((TextView) login.findView(R.id.account_smscodelogin_sendsmscodehint_textview))
                .getText().toString().contains("138****0031"));
        // The resend countdown starts with the page.
        assertFalse(login.findView(R.id.account_smscodelogin_sendsmscode_button).isEnabled());
        // Both pages count as the login's, the covered one too.
        assertEquals(2, AccountController.getInstance().getAccountPageCount());
        // A resend sends a new code and stays on the one code page.
        int requests = opened.size();
        // A resend adds one entry to opened. Comparing against the saved size avoids depending on
        // how many pages were opened earlier in the test.
        login.findView(R.id.account_smscodelogin_sendsmscode_button).performClick();
        waitUntil(() -> opened.size() > requests);
        assertSame(login, pages.getTopPage());

        EditText smsCode = (EditText) login.findView(R.id.account_smscodelogin_smscode_edittext);
        // Clicking login while the code field is still empty must not log in.
        login.findView(R.id.account_smscodelogin_login_button).performClick();
        settle();
        assertFalse(AccountState.loggedIn);

        // Typing the code that the server stored for this number lets the login go through.
        smsCode.setText(server.getSmsCode("13800000031"));
        login.findView(R.id.account_smscodelogin_login_button).performClick();
        waitUntil(() -> pages.getTopPage() instanceof AccountManagerPage);
        assertTrue(AccountState.loggedIn);
        assertEquals(LoginState.LOGINED, AccountController.getInstance().getLoginState());
        // The login's pages are closed: back from the manager leaves the stack empty.
        assertTrue(pages.onBackPressed());
        assertFalse(pages.hasPages());
        // Stops the countdown that the page started when it was shown.
        login.stopCountdown();
    }

    @Test
    public void resendCountdownEndsWithTheButtonEnabled() throws Exception {
        SmsLoginPage login = new SmsLoginPage(activity);
        login.show("13800000032");
        Button resend = (Button) login.findView(R.id.account_smscodelogin_sendsmscode_button);
        // A "(" in the label shows that the countdown is running. Stopping it must re-enable the
        // button and restore its idle label.
        waitUntil(() -> resend.getText().toString().contains("("));
        login.stopCountdown();
        assertTrue(resend.isEnabled());
        assertEquals("重新发送", resend.getText().toString());
    }

    @Test
    public void dialogsTakeThePhoneFromThePageDataAndLogIn() throws Exception {
        SmsCodeSendDialog send = new SmsCodeSendDialog(activity);
        // The dialog takes the phone number from its page data, not from typing.
        send.show("13800000033");
        send.findView(R.id.account_smscode_submit_button).performClick();
        waitUntil(() -> lastOpened() != null);
        assertEquals(PageIds.PAGE_ID_ACCOUNT_SMSCODE_LOGIN_DIALOG, lastOpened().first);

        SmsLoginDialog login = new SmsLoginDialog(activity);
        // The login dialog is shown with the data that the send dialog passed on, which is the
        // phone number.
        login.show(lastOpened().second);
        ((EditText) login.findView(R.id.account_smscodelogin_smscode_edittext))
                .setText(server.getSmsCode("13800000033"));
        login.findView(R.id.account_smscodelogin_login_button).performClick();
        waitUntil(() -> AccountState.loggedIn);
        login.stopCountdown();
    }
}
