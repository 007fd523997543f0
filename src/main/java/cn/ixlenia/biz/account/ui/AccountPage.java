/*
 * Base for account screens that ties each page's lifecycle to the pending login held by
 * LoginFacade and the page count kept by AccountController. Building a page while a login is
 * pending marks that login as needing manual completion. Showing a page reports it to the
 * controller and may tint the background. Pausing reports the hide and, when no account pages
 * remain during a pending manual login, sends the login result to H5 and clears the pending login.
 */
package cn.ixlenia.biz.account.ui;

import android.content.Context;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.core.log.Logger;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.base.page.BasePanel;

/**
 * 帐号基类界面
 *
 */
public class AccountPage extends BasePanel {

    public AccountPage(Context context, int layoutRes) {
        super(context, layoutRes);
        // Sets the manual-login flag that onPause later requires before it sends the H5 result.
        if(LoginFacade.isLoginPending()){
            LoginFacade.setManualLoginRequired(true);
        }
    }

    @Override
    public void onParamsSet(Object params) {
        super.onParamsSet(params);
        AccountController.getInstance().onPageShow();
        if (LoginFacade.isLoginPending()){
            LoginForm loginInfo = LoginFacade.getCurrentLogin();
            // The background turns translucent only when the pending login's source field is
            // "floatview" and it is the only account page open.
            if(loginInfo != null && loginInfo.getSource().equals("floatview") &&
                    AccountController.getInstance().getAccountPageCount() == 1){
                applyTransparentBackground();
            }
        }
    }

    @Override
    public void onPause() {
        // Closes the soft keyboard before the page leaves the screen.
        DialogUtil.hideSoftInput(getRootView());
        AccountController.getInstance().onPageHide();
        // onPageHide is called before the count is read, so this check sees the count after this
        // page's hide.
        if (AccountController.getInstance().getAccountPageCount() == 0 &&
                LoginFacade.isLoginPending() &&
                LoginFacade.isManualLoginRequired()) {
            Logger.log("H5 login state callback...");
            LoginFacade.notifyH5LoginResult(AccountState.loggedIn);
            LoginFacade.clearCurrentLogin();
        }
        super.onPause();
    }

    private void applyTransparentBackground(){
        if(contentView != null){
            contentView.setBackgroundColor(context.getResources().getColor(R.color.transparent_35));
        }
    }

}
