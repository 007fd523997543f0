/*
 * Applies a successful nickname update to the page reached through host.host. It returns to
 * display mode, puts the new nickname in the label and shows a success toast with a tick icon,
 * then sets LoginState.UPDATE_NICKNAME.
 */
package cn.ixlenia.biz.account.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.ixlenia.R;
import cn.ixlenia.biz.account.AccountController;
import cn.ixlenia.biz.account.common.LoginState;

class NicknameUpdateSuccessRunnable implements Runnable {
    final NicknameUpdateCallback host;

    NicknameUpdateSuccessRunnable(NicknameUpdateCallback nicknameUpdateCallback) {
        this.host = nicknameUpdateCallback;
    }

    @Override
    public void run() {
        host.host.findViewById(R.id.account_manager_nickname_relativelayout).setVisibility(View.VISIBLE);
        host.host.findViewById(R.id.account_manager_nicknameeditor_relativelayout).setVisibility(View.GONE);
        host.host.nicknameText.setText(host.nickname);
        host.host.toastView.show("\u4FEE\u6539\u6635\u79F0\u6210\u529F", null, R.drawable.toast_icon_tick, Toast.LENGTH_SHORT, Gravity.CENTER);
        // The state changes only after the page already shows the new name.
        AccountController.getInstance().setState(LoginState.UPDATE_NICKNAME);
    }
}
