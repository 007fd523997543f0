/*
 * A dialog page for logging in by phone number with a stored token, with a dropdown of previously
 * used accounts. Building the page fills the field with the first stored account and shows the
 * dropdown arrow when more than one account exists. On submit, a phone with a stored token logs in
 * through LoginManager, and LoginResultCallback handles the outcome; a phone without a token goes
 * to the SMS code page. The dropdown is rebuilt on each expand and uses AccountHistoryCallback to
 * pick and delete rows. That callback shares historyExpanded, historyAccounts and messageDialog
 * with this page.
 */
package cn.ixlenia.biz.account.dialog;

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
import cn.ixlenia.biz.account.core.storage.AccountStore;
import cn.ixlenia.biz.account.core.storage.dao.AccountDao;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.account.core.util.StringUtils;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.biz.account.session.LoginInfo;
import cn.ixlenia.biz.account.ui.AccountPage;
import cn.ixlenia.biz.account.ui.adapter.AccountListAdapter;
import cn.ixlenia.biz.account.ui.widget.SmartLoginIcon;
import cn.ixlenia.biz.base.page.DisplayType;
import cn.ixlenia.biz.base.ui.MessageDialog;
import cn.ixlenia.app.PageIds;
import cn.ixlenia.module.event.EventType;
import cn.ixlenia.module.event.PageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 标题：账户登录
 * 功能：支持手机号登录，历史账户记录，进入快捷注册
 */
public class TicketLoginDialog extends AccountPage implements View.OnClickListener {

    /* 显示历史账号的箭头视图 */
    ImageView historyArrowView = null;

    /* 历史账号列表容器 */
    ListView historyListView = null;

    /* 用户名输入框 */
    EditText accountEdit = null;

    /**
     * The captcha section is hidden at start and made visible by ResetLoginFormRunnable. Its
     * visibility decides whether submitLogin demands a captcha code.
     */
    LinearLayout captchaLayout;
    private EditText captchaEdit;

    /* 历史账号列表适配器回传的操作码：0 删除，1 选中 */
    static private final int[] historyActions = {0, 1};

    /**
     * The phone used to mark the current row in the dropdown. It is set from the first stored
     * account and refreshed from the input field on each expand.
     */
    private String currentAccount = "";


    /* 历史账号列表适配器 */
    private AccountListAdapter historyAdapter = null;

    /* 历史账号列表 */
    ArrayList historyAccounts = null;

    /* 历史账号列表是否展开 */
    boolean historyExpanded = false;

    public TicketLoginDialog(Context ctx) {
        super(ctx, R.layout.account_ticket_login_dialog_page);

        this.displayType = DisplayType.TYPE_DIALOG;
        initViews();
    }

    private void initViews() {
        // The title and info text are replaced only while a login is pending and a form is
        // supplied; otherwise the layout's own text stays.
        if (LoginFacade.isLoginPending()) {
            final LoginForm form = LoginFacade.getCurrentLogin();
            if (form != null) {
                ((TextView) findView(R.id.account_dialog_title)).setText(form.getTitle());
                ((TextView) findView(R.id.account_login_info)).setText(form.getContent());
            }
        }
        findView(R.id.account_dialog_close).setOnClickListener(this);
        findView(R.id.btn_signup).setOnClickListener(this);
        findView(R.id.account_ticketlogin_login_button).setOnClickListener(this);
        findView(R.id.account_ticket_login_linearlayout).setOnClickListener(this);

        /* 1.显示用户点击历史列表图标 */
        historyArrowView = (ImageView) findView(R.id.account_ticketlogin_historylist_imageView);
        historyArrowView.setOnClickListener(this);
        // The arrow starts hidden and is shown below only when the store returns at least two
        // accounts.
        historyArrowView.setVisibility(View.GONE);

        /* 2.用户名输入框 */
        accountEdit = (EditText) findView(R.id.account_ticketlogin_phonenum_edittext);

        historyListView = (ListView) findView(R.id.account_ticket_login_history_listview);
        /* 初始化历史列表 */
        historyAccounts = loadHistoryAccounts();

        /*3.设置当前用户名 */
        if (historyAccounts != null && historyAccounts.size() > 0) {
            // The first stored record fills the field and becomes the current account used for
            // marking rows.
            currentAccount = ((AccountRecord) historyAccounts.get(0)).getPhone();
            accountEdit.setText(currentAccount);
            /* 多于一个历史账号时显示箭头 */
            if (historyAccounts.size() != 1) {
                // With exactly two accounts, the list height shrinks to two thirds by integer
                // math; for example, 300 becomes 300 * 2 / 3 = 200. With three or more accounts
                // the layout height is kept.
                if (historyAccounts.size() == 2) {
                    historyArrowView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = historyListView.getLayoutParams();
                    lp.height = lp.height * 2 / 3;
                    historyListView.setLayoutParams(lp);
                } else {
                    historyArrowView.setVisibility(View.VISIBLE);
                }
            }
        }
        accountEdit.setOnKeyListener(new TicketLoginEnterKeyListener(this));
        captchaLayout = (LinearLayout) findView(R.id.account_section_captcha_linearlayout);
        // The captcha stays hidden until a server response with code 12 or 13 reveals it.
        captchaLayout.setVisibility(View.GONE);
        captchaEdit = (EditText) findView(R.id.account_captcha_edittext);

        initSmartLogin();
    }

    /**
     * 初始化智能登陆图标
     */
    private void initSmartLogin() {
        TextView smartLoginView = (TextView) findView(R.id.account_smarticonlogin_textview);
        SmartLoginIcon smartLogin = new SmartLoginIcon(smartLoginView);
        smartLogin.init(true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close button and the back key both close the account pages, and reset the state
            // to logged-out only when no login has completed.
            case R.id.account_dialog_close:
                //用户点X取消登录
                AccountController.getInstance().closePage(AccountController.getInstance().getAccountPageCount());
                if (!AccountState.loggedIn) {
                    AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
                }
                break;
            case R.id.btn_signup:
                eventBus.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_UCID_REGISTER_DIALOG, null)
                        , 3);
                AccountController.getInstance().logEvent("btn_signup```");
                break;
            // Tapping the dialog's background layout collapses an open dropdown.
            case R.id.account_ticket_login_linearlayout:
                collapseHistory();
                break;
            case R.id.account_ticketlogin_historylist_imageView:
                toggleHistory(v);
                break;
            case R.id.account_ticketlogin_login_button:
                submitLogin();
                break;
        }
    }

    final void submitLogin() {
        // The input is trimmed first, so surrounding spaces neither fail the phone check nor reach
        // the token lookup.
        final String account = accountEdit.getText().toString().trim();
        if (StringUtils.isEmpty(account)) {
            SystemUtils.showToast("请输入账号");
        } else if (!PhoneValidator.isValid(account)) {
            SystemUtils.showToast("手机号码不正确");
        } else {
            // 查询token，无－发送短信，有－登录
            String token = AccountStore.getAccountDao().getTokenByPhone(account);
            if (StringUtils.isNotEmpty(token)) {
                String captchaCode = captchaEdit == null ? "" : captchaEdit.getText().toString();

                // A captcha code is required only while the section is on screen; isShown is true
                // only if the view and all its ancestors are visible.
                if (captchaLayout.isShown() && StringUtils.isEmpty(captchaCode)) {
                    SystemUtils.showToast("请输入图形验证码！");
                    return;
                }

                // Login type 3, remember-me, auto-login and encrypt type 0 are fixed for this
                // token login. The captcha code is empty while the section is hidden.
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.setUserName(account);
                loginInfo.setLoginType(3);
                loginInfo.setRememberMe(true);
                loginInfo.setToken(token);
                loginInfo.setAutoLogin(true);
                loginInfo.setImageCaptcha(captchaCode);
                loginInfo.setPasswordEncryptType(0);
                loginInfo.setVerified(false);

                // The callback shows its loading dialog in onStart and dismisses it in onEnd.
                LoginManager.login(loginInfo, createLoginCallback());
            } else {
                if (FlagStore.isFlag("disableSmsCode")) {
                    SystemUtils.showToast("很抱歉，手机号登录暂不可用");
                } else {
                    // The typed phone is passed to the SMS send dialog page as its argument.
                    eventBus.dispatch(EventType.SWITCH_PAGE, new PageRequest(PageIds.PAGE_ID_ACCOUNT_SMSCODE_SEND_DIALOG, account), 3);
                }
            }
        }
    }

    /**
     * 创建一个回调事件
     *
     * @return 回调
     */
    private AccountCallback createLoginCallback() {
        // A new loading dialog is created for each submit and is held by that one callback.
        Dialog loadingDialog = DialogUtil.createLoadingDialog(context, "正在轻松登录...");
        return new LoginResultCallback(this, loadingDialog);
    }


    /**
     * 切换历史帐号的展开状态, true:展开状态
     *
     * @param v 展开图象
     */
    private void toggleHistory(View v) {
        // Each branch needs the flag and the list visibility to agree. Open means the flag is true
        // and the list is visible; closed means the flag is false and the list is gone.
        if (historyExpanded && historyListView.getVisibility() == View.VISIBLE) {
            updateArrow(ArrowDirection.DOWN);
            historyListView.setVisibility(View.GONE);
        } else if (!historyExpanded && historyListView.getVisibility() == View.GONE) {
            updateArrow(ArrowDirection.UP);
            historyListView.setVisibility(View.VISIBLE);
            // Captures the typed text, so the row with the same phone is flagged as current.
            currentAccount = accountEdit.getText().toString();
            ArrayList historyList = new ArrayList();

            final List accountRecordList = new ArrayList();
            // Reloads from the store when the cached list is empty or was cleared by picking or
            // deleting an account.
            if (null == historyAccounts || historyAccounts.size() == 0) {
                historyAccounts = loadHistoryAccounts();
            }

            // Builds the rows and the parallel record list in one pass so their indexes match,
            // which AccountHistoryCallback and deleteHistoryItem rely on.
            for (Object historyAccount : historyAccounts) {
                HashMap historyItemMap = new HashMap();

                /**
                 * 手机登录以帐号作为用户名保存
                 */
                AccountRecord accountRecord = (AccountRecord) historyAccount;
                String account = accountRecord.getPhone();
                // Records with an empty phone, or a phone containing '#', are left out of both
                // lists.
                if (StringUtils.isNotEmpty(account)) {
                    if (account.contains("#")) {
                        continue;
                    }
                    accountRecordList.add(accountRecord);
                    // Keys 1, 2 and 3 hold the phone, the nickname, and whether the row is the
                    // current account. For example, if the field shows a phone that appears in the
                    // list, only that row gets true under key 3.
                    historyItemMap.put(1, accountRecord.getPhone());
                    historyItemMap.put(2, accountRecord.getNickname());
                    if (currentAccount != null && currentAccount.equals(account)) {
                        historyItemMap.put(3, true);
                    } else {
                        historyItemMap.put(3, false);
                    }
                    historyList.add(historyItemMap);
                }
            }


            // A new adapter and callback are made on every expand, so the callback always holds
            // the lists built in this pass.
            historyAdapter = new AccountListAdapter(context, historyActions, historyList, new AccountHistoryCallback(this, historyList, accountRecordList));
            historyListView.setAdapter(historyAdapter);
        }
        // The flag flips after either branch, so it follows the new open or closed state of the
        // list.
        historyExpanded = !historyExpanded;
    }


    /**
     * The confirmation dialog shared with AccountHistoryCallback. It is created on the first
     * delete request and reused afterwards.
     */
    MessageDialog messageDialog;

    /**
     * 从数据库中删除一条帐户信息
     *
     * @param historyList       历史items
     * @param position          被删除的位置
     * @param accountRecordList 与历史items对应的帐户记录
     */
    void deleteHistoryItem(ArrayList historyList, int position, List accountRecordList) {
        // The row is removed from the lists only when the store reports at least one deleted
        // record; the phone under key 1 identifies the account.
        if (removeAccount(((HashMap) historyList.get(position)).get(1).toString())) {
            historyList.remove(position);
            // The same position is removed from both lists, so they stay aligned for later row
            // actions.
            AccountRecord accountRecord = (AccountRecord) accountRecordList.remove(position);
            String defaultAccount = accountRecord.getPhone();
            historyAdapter.setItems(historyList);
            historyAdapter.notifyDataSetChanged();
            // Clearing the cache makes the next expand reload from the store, so the deleted
            // account does not come back from stale data.
            historyAccounts = null;
            if (historyList.size() <= 0 || historyList.size() >= 5) {
            }

            if (AccountState.defaultAccount.equals(defaultAccount)) {
            }
        }
    }

    /**
     * 收起历史列表
     */
    private void collapseHistory() {
        // Does nothing when already collapsed; otherwise it hides the list, points the arrow down
        // and clears the flag.
        if (historyExpanded) {
            updateArrow(ArrowDirection.DOWN);
            historyListView.setVisibility(View.GONE);
            historyExpanded = false;
        }
    }

    private ArrayList loadHistoryAccounts() {
        // The order of this list matters: initViews takes index 0 as the account to fill in.
        return AccountStore.getAccountDao().loadAccounts();
    }

    private boolean removeAccount(String account) {
        AccountDao accountDao = AccountStore.getAccountDao();
        // The delete matches on a record that carries only the phone. The returned count tells
        // deleteHistoryItem whether anything was removed.
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.setPhone(account);
        return accountDao.deleteAccount(accountRecord) > 0;
    }

    /**
     * 被点击而展开的箭头
     *
     * @param direction 方向
     */
    private void updateArrow(ArrowDirection direction) {
        // A null direction leaves the current image as it is.
        if (direction == ArrowDirection.UP) {
            historyArrowView.setImageDrawable(context.getResources().getDrawable(R.drawable.account_img_arrow_up));
        } else if (direction == ArrowDirection.DOWN) {
            historyArrowView.setImageDrawable(context.getResources().getDrawable(R.drawable.account_img_arrow_down));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Handled the same way as the close button, and always returns true.
        AccountController.getInstance().closePage(AccountController.getInstance().getAccountPageCount());
        if (!AccountState.loggedIn) {
            AccountController.getInstance().setLoginState(LoginState.UNLOGINED);
        }
        return true;
    }

    @Override
    public void onHide() {
        // Adds nothing beyond the base page's hide handling.
        super.onHide();
    }


}
