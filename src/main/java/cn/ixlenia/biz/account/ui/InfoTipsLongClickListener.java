/*
 * A long press on the info-tips text shows a toast with the decoded AccountState.channel once
 * host.tapCount is at least 7.
 */
package cn.ixlenia.biz.account.ui;

import android.view.View;

import cn.ixlenia.biz.account.a.sdk.SystemUtils;
import cn.ixlenia.biz.account.core.util.TextCodec;
import cn.ixlenia.biz.account.session.AccountState;

class InfoTipsLongClickListener implements View.OnLongClickListener {
    final AccountManagerPage host;

    InfoTipsLongClickListener(AccountManagerPage accountManagerPage) {
        this.host = accountManagerPage;
    }

    @Override
    public boolean onLongClick(View view) {
        if (host.tapCount >= 7) {
            SystemUtils.showToast("\u606d\u559c\u4F60\u6478\u5230\u5F69\u86CB\u4E86[ VER:" + TextCodec.decode(AccountState.channel) + " ]");
        }
        // Returning false leaves the long press unconsumed, so releasing it still delivers a click
        // that advances tapCount.
        return false;
    }
}
