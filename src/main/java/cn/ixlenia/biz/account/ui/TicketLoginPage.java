/*
 * Phone-number login screen that signs in with a ticket stored for the number, or sends the user
 * to the SMS-code page when no ticket is stored. On build it prefills the phone box with the first
 * stored account and shows the history arrow when there are two or more records, shrinking the
 * list when there are exactly two. submitLogin runs from the login button and from Enter in either
 * input; it validates the number, looks up its ticket and starts LoginManager.login with a
 * TicketLoginCallback. toggleHistory builds the row maps and records that HistoryCallback and
 * removeHistoryItem share by index, and it acts only when isDropdownOpen agrees with the list's
 * visibility.
 */
package cn.ixlenia.biz.account.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.common.LoginManager;
import cn.ixlenia.biz.account.common.LoginState;
import cn.ixlenia.biz.account.common.PhoneValidator;
import cn.ixlenia.biz.account.login.LoginFacade;
import cn.ixlenia.biz.account.a.sdk.FlagStore;
import cn.ixlenia.biz.account.a.sdk.LoginForm;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.storage.dao.AccountDao;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.adapter.AccountListAdapter;
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.biz.base.ui.MessageDialog;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * Function 手机号登录页
 *
 */
@SuppressLint("UseSparseArrays")
public class TicketLoginPage extends AccountPage implements View.OnClickListener {
    /**
     * Whether this page's history list is open; toggleHistory and HistoryCallback flip it.
     */
    boolean isDropdownOpen = false;
    /**
     * Hidden at build. TicketLoginCallback checks its visibility and hands it to CaptchaVerifier,
     * and submitLogin asks for captcha text only while it is shown.
     */
    LinearLayout captchaLayout;

    ImageView historyArrow = null;// 获取历史登录帐号按钮
    ListView historyList = null;// 历史帐号登录项目列表
    /**
     * Seeded from the first history record, then replaced by the phone text each time the list
     * opens; the row whose account equals it is flagged true under key 3.
     */
    private String lastPhone = "";
    EditText phoneInput = null;// 手机号码输入框
    private EditText captchaInput;// 验证码输入框
    private AccountListAdapter historyAdapter = null;// 历史登录列表Adapter
    MessageDialog confirmDialog;

    /**
     * Records loaded from AccountStore; index 0 prefills the phone box. It is set to null after a
     * selection or a delete so the next open reloads it.
     */
    ArrayList historyAccounts = null;

    public TicketLoginPage(Context context) {
        super(context, R.layout.account_ticket_login_page);
        // Views are looked up and wired right after the layout is set by the super constructor.
        initViews();
    }

    private void initViews() {
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText("手机号登录");

        LoginForm loginInfo = LoginFacade.getCurrentLogin();
        // The message line shows the pending login's content text, and is hidden when there
        // is no pending login or the text is blank.
        if (loginInfo == null || StringUtils.isBlank(loginInfo.getContent())) {
            ((TextView) findView(R.id.account_ticketlogin_msg_textview)).setVisibility(View.GONE);
        } else {
            ((TextView) findView(R.id.account_ticketlogin_msg_textview)).setText(loginInfo.getContent());
        }

        // Made visible here; in onClick it opens the registration page.
        findView(R.id.hideBtn).setVisibility(View.VISIBLE);
        findView(R.id.hideBtn).setOnClickListener(this);

        // --------标题栏--------
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        // 登录
        findView(R.id.account_ticketlogin_login_button).setOnClickListener(this);

        findView(R.id.account_smarticonlogin_linearlayout).setOnClickListener(this);

        findView(R.id.account_ticket_login_linearlayout).setOnClickListener(this);
        historyArrow = (ImageView) findView(R.id.account_ticketlogin_historylist_imageView);
        historyArrow.setOnClickListener(this);
        // The arrow starts hidden and is shown only when there are two or more history records.
        historyArrow.setVisibility(View.GONE);

        phoneInput = (EditText) findView(R.id.account_ticketlogin_phonenum_edittext);
        historyList = (ListView) findView(R.id.account_ticket_login_history_listview);

        // 默认在手机号码栏填充历史记录中的第一个手机号
        historyAccounts = loadHistory();
        // With one record the phone is prefilled and no arrow shows; with two the arrow shows and
        // the list is shortened; with three or more the arrow shows and the list keeps its height.
        if (historyAccounts != null && historyAccounts.size() > 0) {
            lastPhone = ((AccountRecord) historyAccounts.get(0)).getAccount();
            phoneInput.setText(lastPhone);
            if (historyAccounts.size() == 1) {
                //do nothing
            } else if (historyAccounts.size() == 2) {
                historyArrow.setVisibility(View.VISIBLE);
                // Multiplying before dividing keeps integer precision: a 300 px height becomes
                // 200, and 301 also becomes 200 because the remainder is dropped.
                ViewGroup.LayoutParams linearParams = historyList.getLayoutParams(); //取历史列表当前的布局参数
                linearParams.height = linearParams.height * 2 / 3;// 两条记录时列表高度缩为三分之二
                historyList.setLayoutParams(linearParams);

            } else {
                historyArrow.setVisibility(View.VISIBLE);

            }
        }
        // 回车键提交登录
        phoneInput.setOnKeyListener(new PhoneEnterKeyListener(this));

        captchaLayout = (LinearLayout) findView(R.id.account_section_captcha_linearlayout);
        // Starting hidden means a first submit needs no captcha text.
        captchaLayout.setVisibility(View.GONE);
        captchaInput = (EditText) findView(R.id.account_captcha_edittext);
        captchaInput.setOnKeyListener(new CaptchaEnterKeyListener(this));
        initSmartLogin();
    }

    /**
     * Sets up the fast-login icon section by handing its layout to SmartLoginIcon and calling
     * init.
     */
    private void initSmartLogin() {
        LinearLayout fastLogin = (LinearLayout) findView(R.id.account_smarticonlogin_linearlayout);
        SmartLoginIcon fastIconLogin = new SmartLoginIcon(
                fastLogin);
        fastIconLogin.init();
    }

    @Override
    public void onClick(View view) {
        // Back closes through the controller and marks the state unlogged unless already logged
        // in, the same steps as onBackPressed.
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                int i = AccountController.getInstance().getAccountPageCount() ;
                AccountController.getInstance().closePage(i);

                if (!AccountState.loggedIn)
                    AccountController.getInstance().setLoginState(LoginState.UNLOGINED);

                break;
            case R.id.hideBtn:
                // The register switch goes through the event dispatcher with the trailing 3, as
                // the SMS-page switches in submitLogin do.
                eventDispatcher.dispatch(EventType.SWITCH_PAGE,
                        new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER,
                                null), 3);
                AccountController.getInstance().recordAction("btn_signup```");
                break;
            case R.id.account_ticketlogin_login_button:
                submitLogin();
                break;
            case R.id.account_ticketlogin_historylist_imageView:
                toggleHistory(view);
                break;
            case R.id.account_ticket_login_linearlayout:
                // Tapping the page body collapses an open list, then falls through to default,
                // which does nothing.
                collapseHistory();
            default:
                break;
        }
    }

    /**
     * Package-private and final so the Enter-key listeners in this package can call it.
     */
    final void submitLogin() {
        // Trimmed, so surrounding spaces neither count as input nor fail validation.
        String phoneNum = phoneInput.getText().toString().trim();

        if (StringUtils.isEmpty(phoneNum)) {
            SystemUtils.showToast("请输入账号");
        } else if (!PhoneValidator.isValid(phoneNum)) {
            SystemUtils.showToast("手机号码不正确");
        } else {
            // Whether a ticket is stored for this number decides between ticket login and the
            // SMS-code page.
            String ticketToken = AccountStore.getDao().getTicket(
                    phoneNum);
            if (StringUtils.isNotEmpty(ticketToken)) {
                String captcha = captchaInput == null ? "" : captchaInput.getText().toString();
                // isShown also needs every ancestor visible, so captcha text is demanded only when
                // the area is really on screen; otherwise the typed text, possibly empty, is still
                // sent.
                if (captchaLayout.isShown()) {
                    if (StringUtils.isEmpty(captcha)) {
                        SystemUtils.showToast("请输入图形验证码！");
                        return;
                    }
                }

                LoginInfo ticketLogin = new LoginInfo();
                ticketLogin.setUserName(phoneNum);
                // Type 3 is used for ticket login here. The captcha text is carried in imageCaptcha,
                // and the password encrypt type is 0.
                ticketLogin.setLoginType(3);
                ticketLogin.setRememberMe(true);
                ticketLogin.setToken(ticketToken);
                ticketLogin.setAutoLogin(true);
                ticketLogin.setImageCaptcha(captcha);
                ticketLogin.setPasswordEncryptType(0);
                ticketLogin.setVerified(false);

                // Each attempt gets a new callback and its own progress dialog.
                LoginManager.login(ticketLogin, createLoginCallback());
            } else {
                // No ticket: with disableSmsCode set, the user is told phone login is unavailable;
                // otherwise the SMS-code send page opens with the raw phone number as its
                // parameter.
                boolean disableSmsCode = FlagStore.isFlag("disableSmsCode");

                if (disableSmsCode) {
                    SystemUtils.showToast("很抱歉，手机号登录暂不可用");
                } else {
                    if (disableSmsCode) {
                        eventDispatcher.dispatch(EventType.SWITCH_PAGE,
                                new PageRequest(
                                        PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG,
                                        phoneNum), 3);
                    } else {
                        eventDispatcher.dispatch(EventType.SWITCH_PAGE,
                                new PageRequest(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND,
                                        phoneNum), 3);
                    }
                }
            }
        }
    }

    /**
     * Creates the progress dialog here so TicketLoginCallback can show it on start and dismiss it
     * on finish.
     */
    private AccountCallback createLoginCallback() {
        final Dialog progressDialog = DialogUtil.createProgressDialog(context,
                "正在轻松登录...");

        return new TicketLoginCallback(this, progressDialog);
    }

    /**
     * The action codes handed to AccountListAdapter: 0 deletes a row, 1 picks it.
     */
    private static final int[] historyActions = {0, 1};

    /**
     * Acts only when the flag and the list agree: open and visible closes it, closed and gone
     * opens it; with any other pairing nothing changes on screen, but the flag is still flipped at
     * the end.
     */
    private void toggleHistory(View currentView) {
        if (isDropdownOpen && historyList.getVisibility() == View.VISIBLE) {
            updateArrow(ArrowDirection.DOWN);
            historyList.setVisibility(View.GONE);
        } else if (!isDropdownOpen
                && historyList.getVisibility() == View.GONE) {
            updateArrow(ArrowDirection.UP);
            historyList.setVisibility(View.VISIBLE);
            // Captured when the list opens so the matching row can be marked as current.
            lastPhone = phoneInput.getText().toString();

            ArrayList histories = new ArrayList();
            final List modelAccounts = new ArrayList();
            // Reloaded from storage when it was cleared after a pick or delete, or when it is
            // empty.
            if (historyAccounts == null || historyAccounts.size() == 0)
                historyAccounts = loadHistory();
            Iterator histIter = historyAccounts.iterator();
            HashMap dict;
            while (histIter.hasNext()) {
                // A fresh map per record: key 1 holds the account, key 2 its extra info, and key 3
                // whether it equals lastPhone.
                dict = new HashMap();
                AccountRecord account = (AccountRecord) histIter.next();
                // 跳过空帐号和含#的记录
                String userName = account.getAccount();
                if (StringUtils.isNotEmpty(userName) && !userName.contains("#")) {
                    // Kept records go into both lists in the same order, so a row index matches
                    // both; skipped records leave no gap.
                    modelAccounts.add(account);
                    dict.put(1, account.getAccount());
                    dict.put(2, account.getExtraInfo());

                    if (lastPhone != null) {
                        if (lastPhone.equals(userName)) {
                            dict.put(3, true);
                        } else {
                            dict.put(3, false);
                        }
                    } else {
                        dict.put(3, false);
                    }
                    histories.add(dict);
                }

            }
            // Each open replaces the adapter, and HistoryCallback gets the same histories list the
            // adapter shows, so adapter positions index both lists.
            historyAdapter = new AccountListAdapter(context, historyActions,
                    histories, new HistoryCallback(this, histories, modelAccounts));
            historyList.setAdapter(historyAdapter);

        }
        isDropdownOpen = !isDropdownOpen;
    }

    /**
     * Deletes the row's account from storage first and updates the lists only if that succeeded.
     * Both lists drop the same index so they stay aligned. The adapter is refreshed in place
     * without closing the list, and historyAccounts is cleared so the next open reloads.
     */
    void removeHistoryItem(ArrayList accounts, int index, List accountItems) {
        String userName = ((HashMap) accounts.get(index)).get(1).toString();
        if (deleteAccount(userName)) {
            accounts.remove(index);
            AccountRecord acct = (AccountRecord) accountItems.remove(index);
            String acctName = acct.getAccount();
            historyAdapter.setData(accounts);
            historyAdapter.notifyDataSetChanged();
            historyAccounts = null;
            if (accounts.size() > 0 && accounts.size() < 5) {
            }
            if (AccountState.defaultAccount.equals(acctName)) {
            }
        }
    }

    // 读取历史登录的账户
    private ArrayList loadHistory() {
        // Reads the stored login history through the shared DAO.
        return AccountStore.getDao().getAccounts();
    }

    /**
     * Deletes by a record that carries only the account name, and returns true only when delete
     * reports a count above zero.
     */
    private boolean deleteAccount(String account) {
        AccountDao accountStore = AccountStore.getDao();

        AccountRecord acct = new AccountRecord();
        acct.setAccount(account);
        return accountStore.delete(acct) > 0;
    }

    @Override
    public boolean onBackPressed() {
        // Same steps as the header back button; it returns true once the page is closed.
        int i = AccountController.getInstance().getAccountPageCount();
        AccountController.getInstance().closePage(i);

        if (!AccountState.loggedIn)
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);

        return true;
    }

    @Override
    public void onPause() {
        // Delegates to AccountPage, which hides the keyboard and may send the H5 login result.
        super.onPause();
    }

    /**
     * Swaps the arrow image; a null direction leaves it unchanged.
     */
    private void updateArrow(ArrowDirection arrowDir) {
        if (arrowDir == ArrowDirection.UP) {
            historyArrow.setImageDrawable(context.getResources()
                    .getDrawable(
                            R.drawable.account_img_arrow_up));
        } else if (arrowDir == ArrowDirection.DOWN) {
            historyArrow.setImageDrawable(context.getResources()
                    .getDrawable(
                            R.drawable.account_img_arrow_down));
        }
    }

    /**
     * Hides the list only when it is open.
     */
    private void collapseHistory() {
        // Unlike toggleHistory, it sets the flag to false directly and does not check the list's
        // visibility.
        if (isDropdownOpen) {
            updateArrow(ArrowDirection.DOWN);
            historyList.setVisibility(View.GONE);
            isDropdownOpen = false;
        }
    }
}
