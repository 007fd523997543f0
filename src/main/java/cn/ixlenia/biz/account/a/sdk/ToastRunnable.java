/*
 * Shows one toast with the given message and icon through ToastUtils, using the application
 * instance as context. SystemUtils posts it to AccountState.mainHandler, so it runs there.
 */
package cn.ixlenia.biz.account.a.sdk;

import cn.ixlenia.app.NineGameClientApplication;
import cn.ixlenia.biz.base.ui.ToastUtils;
import cn.ixlenia.model.pojo.AnimationsToastInfo;

final class ToastRunnable implements Runnable {
    final String message;
    final int iconResId;

    ToastRunnable(String message, int iconResId) {
        this.message = message;
        this.iconResId = iconResId;
    }

    @Override
    public void run() {
        ToastUtils.show(new AnimationsToastInfo(message,
                null,
                0,
                iconResId,
                0), NineGameClientApplication.getInstance());
    }
}
