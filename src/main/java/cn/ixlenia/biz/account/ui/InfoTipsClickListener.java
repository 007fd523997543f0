/*
 * Counts taps on the info-tips text in host.tapCount, which goes 0, 1, up to 10, and then back to
 * 1 on the next tap.
 */
package cn.ixlenia.biz.account.ui;

import android.view.View;

class InfoTipsClickListener implements View.OnClickListener {
    final AccountManagerPage host;

    InfoTipsClickListener(AccountManagerPage accountManagerPage) {
        this.host = accountManagerPage;
    }

    @Override
    public void onClick(View view) {
        if (host.tapCount >= 10) {
            host.tapCount = 1;
        } else {
            host.tapCount++;
        }
    }
}
