/*
 * Checks phone numbers against a fixed pattern and reads the SIM operator code through the stored
 * application context.
 */
package cn.ixlenia.biz.account.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.ixlenia.biz.account.session.AccountState;

import java.util.regex.Pattern;

/** 手机号校验 */
public class PhoneValidator {

    /**
     * Requires exactly 11 digits starting with 1. isValid trims the input first, so surrounding
     * spaces pass while a + prefix or dashes fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    public static boolean isValid(String phone) {
        return phone != null && PHONE.matcher(phone.trim()).matches();
    }

    public static boolean isValidPhone(String phone) {
        return isValid(phone);
    }

    /** 本机 SIM 的运营商代码（MCC+MNC），取不到时为空串 */
    public static String getPhoneCode() {
        // Returns an empty string, never null, when there is no context, no TelephonyManager or no
        // operator.
        Context context = AccountState.appContext;
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm != null ? tm.getSimOperator() : null;
        return code != null ? code : "";
    }
}
