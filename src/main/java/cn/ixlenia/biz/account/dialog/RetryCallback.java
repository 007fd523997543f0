/*
 * Confirming the retry dialog calls SmsCodePage.confirmRetry with the shared state's page, phone
 * and captcha plus this callback's index. Cancelling does nothing.
 */
package cn.ixlenia.biz.account.dialog;

import cn.ixlenia.biz.base.ui.DialogListener;

class RetryCallback implements DialogListener {

    final RetryState state;
    final int index;

    RetryCallback(RetryState state, int index) {
        this.state = state;
        this.index = index;
    }

    @Override
    public void onConfirm(boolean hasInput) {
        SmsCodePage.confirmRetry(state.page, state.phone, index, state.captcha);
    }

    @Override
    public void onCancel(boolean hasInput) {
    }
}
