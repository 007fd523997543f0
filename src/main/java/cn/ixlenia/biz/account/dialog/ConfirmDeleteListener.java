/*
 * Handles the delete confirmation. Confirming removes the row captured at construction through the
 * dialog's deleteHistoryItem, passing both parallel lists. Cancelling leaves everything untouched.
 */
package cn.ixlenia.biz.account.dialog;

import cn.ixlenia.biz.base.ui.DialogListener;

class ConfirmDeleteListener implements DialogListener {
    final AccountHistoryCallback parent;
    final int position;

    ConfirmDeleteListener(AccountHistoryCallback callback, int position) {
        this.parent = callback;
        this.position = position;
    }

    @Override
    public void onConfirm(boolean value) {
        parent.owner.deleteHistoryItem(parent.accounts, position, parent.accountRecords);
    }

    @Override
    public void onCancel(boolean value) {

    }
}
