/*
 * Dialog listener for the delete-account prompt: confirming removes row index through the owning
 * HistoryCallback's page and lists, and cancelling does nothing.
 */
package cn.ixlenia.biz.account.ui;

import cn.ixlenia.biz.base.ui.DialogListener;

class DeleteConfirmListener implements DialogListener {
    final HistoryCallback callback;
    final int index;

    @Override
    public void onCancel(boolean flag) {
    }

    @Override
    public void onConfirm(boolean flag) {
        callback.page.removeHistoryItem(callback.accounts, index, callback.accountItems);
    }

    DeleteConfirmListener(HistoryCallback historycallback, int index) {
        callback = historycallback;
        this.index = index;
    }
}
