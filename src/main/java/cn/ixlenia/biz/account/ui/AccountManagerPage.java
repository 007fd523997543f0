/*
 * Shows the signed-in user's account page: a header, buttons to change password or account, and a
 * nickname area that switches between a display layout and an editor layout. The constructor binds
 * views only when AccountState.loggedIn is true; otherwise it drops the current login and leaves
 * the views unbound. An edit starts at the update icon, which opens the editor. submitNickname,
 * reached from the submit icon or NicknameEnterKeyListener, sends the name to
 * LoginManager.updateNickname. NicknameUpdateCallback and NicknameUpdateSuccessRunnable then write
 * the result back into nicknameText and the layouts. The info-tips text shares tapCount with two
 * listeners.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.app.PageIds;

public class AccountManagerPage extends AccountPage implements View.OnClickListener {
    public AccountManagerPage(Context context) {
        super(context, R.layout.account_manager_page);
        // When not logged in, initLayout is skipped, so nicknameText and nicknameInput stay null
        // and no click listener on this page is set.
        if (AccountState.loggedIn) {
            initLayout();
        } else {
            AccountController.getInstance().clearCurrentLogin();
        }
    }

    private void initLayout() {
        TextView headerBarTitle = (TextView) findViewById(R.id.tvHeaderBarTitle);
        headerBarTitle.setText("\u4E2A\u4EBA\u4E2D\u5FC3");
        findViewById(R.id.hideBtn).setVisibility(View.GONE);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.account_manager_linearlayout).setOnClickListener(this);
        findViewById(R.id.account_manager_changeaccount_button).setOnClickListener(this);
        findViewById(R.id.account_manager_changepassword_button).setOnClickListener(this);
        findViewById(R.id.account_manager_nicknameupdate_imageview).setOnClickListener(this);
        findViewById(R.id.account_manager_nicknamesubmit_imageview).setOnClickListener(this);
        // The page starts in display mode. Only one of the two nickname
        // layouts is ever shown.
        findViewById(R.id.account_manager_nickname_relativelayout).setVisibility(View.VISIBLE);
        findViewById(R.id.account_manager_nicknameeditor_relativelayout).setVisibility(View.GONE);
        this.nicknameText = (TextView) findViewById(R.id.account_manager_nickname_textview);
        this.nicknameInput = (EditText) findViewById(R.id.account_manager_nickname_edittext);
        this.nicknameInput.setOnKeyListener(new NicknameEnterKeyListener(this));
        // A null or empty AccountState.nickname is shown as empty text.
        if (TextUtils.isEmpty(AccountState.nickname)) {
            this.nicknameText.setText("");
        } else {
            this.nicknameText.setText(AccountState.nickname);
        }
        bindInfoTips();
    }

    private void bindInfoTips() {
        // Short clicks advance tapCount and long clicks read it, so both listeners share this
        // page's counter.
        findViewById(R.id.account_manager_infotips_textview).setOnClickListener(new InfoTipsClickListener(this));
        findViewById(R.id.account_manager_infotips_textview).setOnLongClickListener(new InfoTipsLongClickListener(this));
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderBarBack:
                // Back returns to the login flow for the current login id, the same action
                // onBackPressed takes.
                AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
                return;
            case R.id.account_manager_linearlayout:
                // A tap on the outer layout only closes the editor if it is open; see
                // toggleNicknameEditor.
                toggleNicknameEditor();
                return;
            case R.id.account_manager_nicknameupdate_imageview:
                // Entering edit mode hides the display layout and starts from an empty field with
                // a hint, then focuses the field and raises the keyboard.
                findViewById(R.id.account_manager_nickname_relativelayout).setVisibility(View.GONE);
                findViewById(R.id.account_manager_nicknameeditor_relativelayout).setVisibility(View.VISIBLE);
                this.nicknameInput.setHint(R.string.input_new_nick_name);
                this.nicknameInput.setText("");
                DialogUtil.requestFocus(this.nicknameInput);
                DialogUtil.showSoftInput();
                // The event string embeds AccountState.statParam; with statParam 5 it reads
                // btn_name`grzx`5``.
                AccountController.getInstance().trackEvent(String.format("btn_name`grzx`%s``", Integer.valueOf(AccountState.statParam)));
                return;
            case R.id.account_manager_nicknamesubmit_imageview:
                submitNickname();
                return;
            case R.id.account_manager_changepassword_button:
                AccountController.getInstance().openPage(PageIds.PAGE_ID_ACCOUNT_UCID_CHANGE_PASSWORD, null);
                AccountController.getInstance().trackEvent(String.format("btn_password`grzx`%s``", Integer.valueOf(AccountState.statParam)));
                return;
            case R.id.account_manager_changeaccount_button:
                // Changing account only clears the current login here; this branch opens no page
                // itself.
                AccountController.getInstance().clearCurrentLogin();
                AccountController.getInstance().trackEvent(String.format("btn_changeaccount`grzx`%d``", Integer.valueOf(AccountState.statParam)));
                return;
            default:
                return;
        }
    }

    /**
     * isShown is true only when the editor and all its ancestors are visible, so a tap in display
     * mode does nothing; otherwise the page returns to display mode and the keyboard is hidden.
     */
    private void toggleNicknameEditor() {
        RelativeLayout nicknameDisplayLayout = (RelativeLayout) findViewById(R.id.account_manager_nickname_relativelayout);
        RelativeLayout nicknameEditorLayout = (RelativeLayout) findViewById(R.id.account_manager_nicknameeditor_relativelayout);
        if (nicknameEditorLayout.isShown()) {
            nicknameDisplayLayout.setVisibility(View.VISIBLE);
            nicknameEditorLayout.setVisibility(View.GONE);
            DialogUtil.hideSoftInput(nicknameDisplayLayout);
        }
    }

    /**
     * Package-private so NicknameEnterKeyListener can call it. Input is trimmed first, so a field
     * of only spaces counts as empty and gets a toast with no request; otherwise the trimmed text
     * is sent and also handed to the callback, which stores it on success.
     */
    final void submitNickname() {
        String nickname = this.nicknameInput.getText().toString().trim();
        if (StringUtils.isEmpty(nickname)) {
            SystemUtils.showToast("\u6635\u79F0\u4E0D\u80FD\u4E3A\u7A7A");
        } else {
            LoginManager.updateNickname(nickname, createNicknameCallback(nickname));
        }
    }

    private AccountCallback createNicknameCallback(String nickname) {
        // The progress dialog is created before the request starts; the callback shows and hides
        // it through showProgress and hideProgress.
        Dialog dialog = DialogUtil.show(context, "\u6B63\u5728\u4FEE\u6539\u6635\u79F0...");
        return new NicknameUpdateCallback(this, dialog, nickname);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the back press is consumed after switching back to login.
        AccountController.getInstance().switchToLogin(Integer.valueOf(AccountController.getInstance().getCurrentLoginId()));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on both pause and resume, so coming back to the page does not
        // reopen it even if the editor is still showing.
        DialogUtil.hideSoftInput(this.nicknameInput);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogUtil.hideSoftInput(this.nicknameInput);
    }

    /**
     * Package-private so NicknameUpdateSuccessRunnable can write the new nickname into it.
     */
    TextView nicknameText;
    /**
     * Shared tap counter, starting at 0: InfoTipsClickListener cycles it up to 10 and back to 1,
     * and InfoTipsLongClickListener compares it with 7.
     */
    int tapCount;
    private EditText nicknameInput;
}
