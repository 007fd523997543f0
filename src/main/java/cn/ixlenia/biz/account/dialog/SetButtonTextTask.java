/*
 * Runnable that, when run, replaces the text of the given SmsCodePage's send button with a fixed
 * label.
 */
package cn.ixlenia.biz.account.dialog;

class SetButtonTextTask implements Runnable {

    final SmsCodePage page;
    final String label;

    SetButtonTextTask(SmsCodePage page, String label) {
        this.page = page;
        this.label = label;
    }

    @Override
    public void run() {
        this.page.sendButton.setText(this.label);
    }
}
