/*
 * Exercises the phone screen that logs in with a stored ticket: a phone in history logs in and
 * opens the account manager, a web page's login request hands the session back to that page, a
 * phone without a ticket goes to the SMS-code page and a short number goes nowhere, and history
 * entries are deleted only after confirmation. Accounts are put in history with phoneWithTicket,
 * and navigation is read from the page requests the base class records.
 */
package cn.ixlenia.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.ixlenia.R;
import cn.ixlenia.api.bridge.NineGameClientJSBridge;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.TicketLoginPage;
import cn.ixlenia.biz.base.browser.BrowserTab;
import cn.ixlenia.biz.base.page.BasePage;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest extends AccountUiTestBase {

    @Test
    public void historyPhoneLogsInWithItsTicketAndOpensTheManager() throws Exception {
        phoneWithTicket("13800000011");
        TicketLoginPage page = new TicketLoginPage(activity);
        page.show(null);
        EditText phone = (EditText) page.findView(R.id.account_ticketlogin_phonenum_edittext);
        // The page fills the phone field from the history.
        assertEquals("13800000011", phone.getText().toString());

        page.findView(R.id.account_ticketlogin_login_button).performClick();
        waitUntil(() -> openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));
        assertTrue(AccountState.loggedIn);
        assertEquals(LoginState.LOGINED, AccountController.getInstance().getLoginState());
        // At least one pop shows the login page closed itself after logging in.
        assertTrue(pops >= 1);
    }

    @Test
    public void webAskedLoginAnswersTheWebPageAndReturnsToIt() throws Exception {
        phoneWithTicket("13800000013");
        // A real page stack is used so the test can check the web page is on top again afterwards.
        BasePage web = (BasePage) pageStack().open(PageIds.PAGE_ID_SPECIAL, null);
        // What the page does: NineGameClient.invoke(json) on its tab.
        ((NineGameClientJSBridge) shadowOf(web.webView).getJavascriptInterface(BrowserTab.JS_INTERFACE_NAME))
                .invoke(new JSONObject().put("clz", "NineGameClient").put("method", "html5Login")
                        .put("args", new JSONObject().put("callbackId", "login7")
                                .put("loginInfo", new JSONObject().put("accountType", "mobile"))).toString());
        // The bridge call goes through the JS interface as a page script would, and must push the
        // phone login page over the web page.
        waitUntil(() -> pages.getTopPage() instanceof TicketLoginPage);

        pages.getTopPage().findView(R.id.account_ticketlogin_login_button).performClick();
        // The callback id in the loaded URL shows the web page was answered; the same URL must
        // carry the new sid, and no manager page may open for a login the web page asked for.
        waitUntil(() -> String.valueOf(shadowOf(web.webView).getLastLoadedUrl()).contains("login7"));
        assertSame(web, pages.getTopPage());
        assertTrue(shadowOf(web.webView).getLastLoadedUrl().contains(AccountState.sid));
        assertFalse(openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));
    }

    @Test
    public void phoneWithoutTicketGoesToSmsCodeAndBadPhoneStays() throws Exception {
        TicketLoginPage page = new TicketLoginPage(activity);
        page.show(null);
        EditText phone = (EditText) page.findView(R.id.account_ticketlogin_phonenum_edittext);
        // A seven-digit number is refused on the page itself, so no page request is made at all.
        phone.setText("1380000");
        page.findView(R.id.account_ticketlogin_login_button).performClick();
        settle();
        assertTrue(opened.isEmpty());

        phone.setText("13900000012");
        page.findView(R.id.account_ticketlogin_login_button).performClick();
        settle();
        // A valid phone with no ticket is handed to the SMS-code sending page as the request's
        // second value, and the user stays logged out.
        assertEquals(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND, lastOpened().first);
        assertEquals("13900000012", lastOpened().second);
        assertFalse(AccountState.loggedIn);
    }

    @Test
    public void historyEntryIsDeletedOnlyAfterConfirmAndListReopensAfterCollapse() throws Exception {
        // Two phones with tickets give the history exactly two rows, since the base class empties
        // the store first.
        phoneWithTicket("13800000021");
        phoneWithTicket("13800000022");
        TicketLoginPage page = new TicketLoginPage(activity);
        page.show(null);
        View arrow = page.findView(R.id.account_ticketlogin_historylist_imageView);
        ListView list = (ListView) page.findView(R.id.account_ticket_login_history_listview);
        assertEquals(View.VISIBLE, arrow.getVisibility());

        arrow.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Tapping outside collapses the list; the next arrow tap opens it again.
        page.findView(R.id.account_ticket_login_linearlayout).performClick();
        assertEquals(View.GONE, list.getVisibility());
        arrow.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // The row view is built straight from the adapter; its delete icon asks for confirmation
        // in an alert dialog.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.account_history_item_delete_imageview).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must keep both stored accounts.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, AccountStore.getDao().getAccounts().size());

        row.findViewById(R.id.account_history_item_delete_imageview).performClick();
        // The positive button removes the account from the store and its row from the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, AccountStore.getDao().getAccounts().size());
        assertEquals(1, list.getAdapter().getCount());
        // Collapsed and opened again, the list still lacks the deleted entry.
        page.findView(R.id.account_ticket_login_linearlayout).performClick();
        arrow.performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Picking the remaining row fills the phone and closes the list.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(View.GONE, list.getVisibility());
        String left = ((EditText) page.findView(R.id.account_ticketlogin_phonenum_edittext)).getText().toString();
        // Either phone may remain, so the test doesn't depend on the order of the history rows.
        assertTrue(left.equals("13800000021") || left.equals("13800000022"));
    }
}
