/*
 * Sets the given client's progress bar back to zero width; it is posted once loading reaches full
 * width.
 */
package cn.ixlenia.biz.account.ui;

import android.view.ViewGroup;

class ResetProgressRunnable implements Runnable {
    final ProgressTitleChromeClient host;

    ResetProgressRunnable(ProgressTitleChromeClient progressTitleChromeClient) {
        this.host = progressTitleChromeClient;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams layoutParams = host.progressBar.getLayoutParams();
        layoutParams.width = 0;
        host.progressBar.requestLayout();
    }
}
