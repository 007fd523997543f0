/*
 * Handles the reply to a nickname update for AccountManagerPage, holding the page, its progress
 * dialog and the trimmed nickname that was sent. On success the nickname is stored in AccountState
 * and the UI update is posted as NicknameUpdateSuccessRunnable. On failure a toast shows the
 * server's message.
 */
package cn.ixlenia.biz.account.ui;

import android.app.Dialog;

import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.AccountCallback;
import cn.ixlenia.biz.account.common.DialogUtil;
import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.net.ApiResult;
import cn.ixlenia.biz.account.session.AccountState;
import cn.ixlenia.lib.async.EventDispatcher;

class NicknameUpdateCallback implements AccountCallback {
    final AccountManagerPage host;
    final Dialog dialog;
    final String nickname;

    NicknameUpdateCallback(AccountManagerPage accountManagerPage, Dialog dialog, String nickname) {
        this.host = accountManagerPage;
        this.dialog = dialog;
        this.nickname = nickname;
    }

    @Override
    public void onResult(Object result, Object data) {
        handleUpdateResult((ApiResult) result, data);
    }

    @Override
    public void showProgress() {
        DialogUtil.show(dialog);
    }

    @Override
    public void hideProgress() {
        DialogUtil.hide(dialog);
    }

    public void handleUpdateResult(ApiResult apiResult, Object data) {
        if (apiResult.isSuccess()) {
            // The name is stored before the runnable is posted, so AccountState already holds it
            // when the page updates.
            AccountState.nickname = nickname;
            EventDispatcher.post(new NicknameUpdateSuccessRunnable(this));
        } else {
            SystemUtils.showToast(apiResult != null ? apiResult.getMessage() : "\u4FEE\u6539\u6635\u79F0\u5931\u8D25");
            // An invalid session also drops the current login after the toast.
            if (apiResult.getCode() == ApiResult.CODE_SID_INVALID) {
                AccountController.getInstance().clearCurrentLogin();
            }
        }
    }
}
