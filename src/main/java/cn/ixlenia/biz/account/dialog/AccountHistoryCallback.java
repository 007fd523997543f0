/*
 * Receives row actions from the history list adapter and turns them into changes on the login
 * dialog. It can ask to confirm deleting a row, or copy a row's phone into the account field and
 * hide the list. The accounts list holds the display maps shown by the adapter. The accountRecords
 * list holds the matching AccountRecord objects at the same indexes, so one adapter position
 * indexes both. The state it changes (messageDialog, historyExpanded, historyAccounts and the
 * views) belongs to the owning TicketLoginDialog.
 */
package cn.ixlenia.biz.account.dialog;

import android.view.View;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.common.AccountListListener;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.base.ui.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Action 0 asks to delete the row at the given position. Action 1 fills the phone field from that
 * row.
 */
class AccountHistoryCallback implements AccountListListener {
    final TicketLoginDialog owner;
    /**
     * Display maps built by toggleHistory, where key 1 holds the phone shown in the row.
     */
    final ArrayList accounts;
    /**
     * Records that run parallel to accounts: toggleHistory adds to both lists in the same loop
     * pass and skips the same entries, so index i matches in each.
     */
    final List accountRecords;

    AccountHistoryCallback(TicketLoginDialog dialog, ArrayList historyList, List accountRecordList) {
        this.owner = dialog;
        this.accounts = historyList;
        this.accountRecords = accountRecordList;
    }

    @Override
    public void onAction(Object action, Object data) {
        // The adapter passes the action code boxed, so any type other than Integer fails the cast
        // with a ClassCastException.
        handleAction((Integer) action, data);
    }

    public void handleAction(Integer action, Object data) {
        switch (action.intValue()) {
            case 0:
                //删除历史记录
                final int deletePosition = (Integer) data;
                String msg = String.format("确定要删除账号%s?", (String) ((HashMap) accounts.get(deletePosition)).get(1));
                // The confirmation dialog is created on first use and then reused, so its texts
                // and listener are set again on every request.
                if (owner.messageDialog == null) {
                    owner.messageDialog = new MessageDialog(owner.context);
                }
                owner.messageDialog.setTitle("温馨提示");
                owner.messageDialog.setNegativeText("取消");
                owner.messageDialog.setPositiveText("确认");
                owner.messageDialog.setMessage(msg, msg.length(), owner.activity.getResources().getColor(R.color.light_gray6));
                // Nothing is deleted here; deletion runs only when the user confirms, through
                // ConfirmDeleteListener carrying the same position.
                owner.messageDialog.setListener(new ConfirmDeleteListener(this, deletePosition));
                owner.messageDialog.show(true,false);
                break;
            case 1:
                //点击历史记录里的帐号，填入用户名输入框
                final int itemPosition = ((Integer) data).intValue();
                // The record is read rather than the display map, so the phone comes from the
                // stored account.
                AccountRecord record = (AccountRecord) accountRecords.get(itemPosition);

                /* 设置当前用户名 */
                owner.accountEdit.setText(record.getPhone());
                // The flag belongs to this dialog.
                owner.historyExpanded = !owner.historyExpanded;
                // Hiding the list and swapping the arrow to down matches a collapse. Clearing
                // historyAccounts makes the next expand reload from the store.
                owner.historyListView.setVisibility(View.GONE);
                owner.historyAccounts = null;
                owner.historyArrowView.setImageDrawable(owner.context.getResources().getDrawable(R.drawable.account_img_arrow_down));
                break;
        }
    }
}
