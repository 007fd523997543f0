/*
 * Checks the account manager screen after an SMS-code login: it shows the session's nickname,
 * edits it through the inline editor and the server, and its change-account button ends the
 * session.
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

import cn.ixlenia.R;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.ui.AccountManagerPage;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest extends AccountUiTestBase {

    @Test
    public void showsNicknameEditsItAndChangeAccountLogsOut() throws Exception {
        smsLogin("13800000041");
        AccountManagerPage page = new AccountManagerPage(activity);
        page.show(null);
        TextView nickname = (TextView) page.findView(R.id.account_manager_nickname_textview);
        assertEquals(AccountState.nickname, nickname.getText().toString());

        page.findView(R.id.account_manager_nicknameupdate_imageview).performClick();
        assertEquals(View.VISIBLE, page.findView(R.id.account_manager_nicknameeditor_relativelayout).getVisibility());
        EditText input = (EditText) page.findView(R.id.account_manager_nickname_edittext);
        // A blank nickname is submitted first and allowed to settle, so the later wait shows only
        // the real name reaching the label and AccountState, with the editor hidden again.
        input.setText("   ");
        page.findView(R.id.account_manager_nicknamesubmit_imageview).performClick();
        settle();
        input.setText("Lucky Star");
        page.findView(R.id.account_manager_nicknamesubmit_imageview).performClick();
        waitUntil(() -> "Lucky Star".equals(nickname.getText().toString()));
        assertEquals("Lucky Star", AccountState.nickname);
        assertEquals(View.GONE, page.findView(R.id.account_manager_nicknameeditor_relativelayout).getVisibility());

        // The change-account tap logs out at once; loggedIn is false without waiting for any
        // request.
        page.findView(R.id.account_manager_changeaccount_button).performClick();
        assertFalse(AccountState.loggedIn);
    }
}
