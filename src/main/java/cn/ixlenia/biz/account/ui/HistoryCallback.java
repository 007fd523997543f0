/*
 * Receives row actions from the history list adapter and applies them to TicketLoginPage. It holds
 * two parallel lists built by toggleHistory: accounts holds the row maps keyed 1 to 3, and
 * accountItems holds the AccountRecord for each row, so one index addresses both. Action 0 asks
 * for confirmation before a row is deleted. Action 1 copies the chosen account into the phone box
 * and closes the list. Any other action is ignored.
 */
package cn.ixlenia.biz.account.ui;

import android.view.View;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.common.AccountListListener;
import cn.ixlenia.biz.account.core.model.AccountRecord;
import cn.ixlenia.biz.base.ui.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class HistoryCallback implements AccountListListener {
    final TicketLoginPage page;
    final ArrayList accounts;
    final List accountItems;

    @Override
    public void onAction(Object type, Object args) {
        // type must be an Integer; anything else throws ClassCastException here.
        dispatchAction((Integer)type, args);
    }

    public void dispatchAction(Integer type, Object param) {
        switch (type) {
            case 0: // 删除帐号
                // param is the row index into both parallel lists; key 1 of the row map holds the
                // account name shown in the prompt.
                int index = (Integer) param;
                String currAcctName = (String) ((HashMap) accounts
                        .get(index)).get(1);

                String logoutMessage = String.format("确定要删除账号%s?",
                        currAcctName);

                // One dialog per page is created lazily and reused, which is why title, buttons,
                // message and listener are all set again for each prompt.
                if (page.confirmDialog == null) {
                    page.confirmDialog = new MessageDialog(page.context);
                }

                page.confirmDialog.setTitle("温馨提示");
                page.confirmDialog.setNegativeText("取消");
                page.confirmDialog.setPositiveText("确认");
                page.confirmDialog.setMessage(logoutMessage, logoutMessage.length(),
                        page.hostContext.getResources().getColor(R.color.light_gray6));
                page.confirmDialog.setListener(new DeleteConfirmListener(this, index));

                page.confirmDialog.show(true, false);
                break;
            case 1: // 选中帐号
                int pos = (Integer) param;
                AccountRecord accountItem = (AccountRecord) accountItems
                        .get(pos);
                page.phoneInput
                        .setText(accountItem.getAccount());
                // Flips the open flag back, and clearing historyAccounts makes the next
                // toggleHistory reload from storage.
                page.isDropdownOpen = !page.isDropdownOpen;
                page.historyList.setVisibility(View.GONE);
                page.historyAccounts = null;
                page.historyArrow.setImageDrawable(page.context
                        .getResources()
                        .getDrawable(
                                R.drawable.account_img_arrow_down));
                break;

            default:
                break;
        }
    }

    HistoryCallback(TicketLoginPage page, ArrayList accounts, List accountItems) {
        this.page = page;
        this.accounts = accounts;
        this.accountItems = accountItems;
    }
}
