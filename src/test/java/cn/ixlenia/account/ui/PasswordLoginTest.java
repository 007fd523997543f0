package cn.ixlenia.account.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
import cn.ixlenia.biz.account.ui.LoginPage;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest extends AccountUiTestBase {

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() throws Exception {
        LoginRequest request = new LoginRequest();
        request.setPassword("pass1234");
        ApiResult registered = RegisterController.register(1, request);
        assertTrue(registered.isSuccess());
        AccountController.getInstance().clearCurrentLogin();

        LoginPage page = new LoginPage(activity);
        page.show(null);
        ((EditText) page.findView(R.id.account_ucidlogin_account_edittext))
                .setText(registered.getData().optString("ucid"));
        EditText password = (EditText) page.findView(R.id.account_ucidlogin_password_edittext);
        password.setText("wrong999");
        int toasts = ShadowToast.shownToastCount();
        page.findView(R.id.account_ucidlogin_login_button).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(AccountState.loggedIn);
        assertFalse(openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));

        password.setText("pass1234");
        page.findView(R.id.account_ucidlogin_login_button).performClick();
        waitUntil(() -> openedPage(PageIds.PAGE_ID_ACCOUNT_MANAGER));
        assertTrue(AccountState.loggedIn);
    }
}
