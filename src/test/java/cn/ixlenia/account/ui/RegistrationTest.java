/*
 * Drives the account registration dialogs under Robolectric, using the activity, the record of
 * opened pages and the wait helpers inherited from AccountUiTestBase. The first test checks that a
 * password that is too short or too long opens no page. The second test registers and takes the
 * JSON arguments that the register dialog passes on to the success page. It shows a fresh
 * UcidRegisterSuccDialog with those arguments, then follows its licence link and its login button
 * until the controller reports a logged-in state.
 */
package cn.ixlenia.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixlenia.R;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.dialog.UcidRegisterDialog;
import cn.ixlenia.biz.account.dialog.UcidRegisterSuccDialog;
import cn.ixlenia.biz.account.session.AccountState;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AccountUiTestBase {

    @Test
    public void passwordOutsideSixToTwentyIsRefused() throws Exception {
        UcidRegisterDialog page = new UcidRegisterDialog(activity);
        page.show(null);
        EditText password = (EditText) page.findView(R.id.account_ucidregister_password_edittext);
        // Five characters is one under the lower bound of six that the test name gives. The text
        // set below has 21 characters, one over twenty.
        password.setText("12345");
        page.findView(R.id.account_ucidregister_register_button).performClick();
        password.setText("123456789012345678901");
        page.findView(R.id.account_ucidregister_register_button).performClick();
        // Settling lets any asynchronous work from either click run first, so an empty opened list
        // means that neither click opened a page.
        settle();
        assertTrue(opened.isEmpty());
    }

    @Test
    public void registerShowsTheNewAccountAndLogsInFromIt() throws Exception {
        UcidRegisterDialog page = new UcidRegisterDialog(activity);
        page.show(null);
        ((EditText) page.findView(R.id.account_ucidregister_password_edittext)).setText("secret12");
        page.findView(R.id.account_ucidregister_register_button).performClick();
        // Registration finishes asynchronously, so the test waits for a page to be opened rather
        // than asserting right after the click.
        waitUntil(() -> lastOpened() != null);
        assertEquals(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTERSUCC_DIALOG, lastOpened().first);
        JSONObject args = (JSONObject) lastOpened().second;
        assertEquals("secret12", args.getString("password"));
        String ucid = args.getString("ucid");
        assertFalse(ucid.isEmpty());

        UcidRegisterSuccDialog succ = new UcidRegisterSuccDialog(activity);
        // The success dialog gets the very JSONObject that the register dialog passed on, so the
        // checks below cover how its "ucid" and "password" keys fill the two fields.
        succ.show(args);
        assertEquals(ucid, ((EditText) succ.findView(R.id.account_ucidregistersucc_account_edittext)).getText().toString());
        assertEquals("secret12", ((EditText) succ.findView(R.id.account_ucidregistersucc_password_edittext)).getText().toString());

        succ.findView(R.id.account_ucidregistersucc_licence_textview).performClick();
        settle();
        assertEquals(PageIds.PAGE_ID_ACCOUNT_LICENCE, lastOpened().first);

        succ.findView(R.id.account_ucidregistersucc_login_button).performClick();
        // Login from the success page also completes asynchronously. Waiting on the controller's
        // state and then checking AccountState.loggedIn confirms that both agree.
        waitUntil(() -> AccountController.getInstance().getLoginState() == LoginState.LOGINED);
        assertTrue(AccountState.loggedIn);
    }
}
