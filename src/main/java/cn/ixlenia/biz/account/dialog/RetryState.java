/*
 * Holds, as immutable fields, the page, phone and captcha that a retry of the SMS code send
 * reuses.
 */
package cn.ixlenia.biz.account.dialog;

/**
 * What a retry confirmation (RetryCallback) sends again: the page, the phone and the captcha typed.
 */
class RetryState {
    final SmsCodePage page;
    final String phone;
    final String captcha;

    /**
     * Stores the arguments as given; null is not checked.
     */
    RetryState(SmsCodePage page, String phone, String captcha) {
        this.page = page;
        this.phone = phone;
        this.captcha = captcha;
    }
}
