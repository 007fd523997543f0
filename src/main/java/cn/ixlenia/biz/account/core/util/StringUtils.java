/*
 * Null-tolerant checks for empty and blank strings.
 */
package cn.ixlenia.biz.account.core.util;

/** 字符串判断（均可传 null） */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim removes characters up to U+0020, so "  " is blank but not empty, while " a " is
        // neither.
        return s == null || s.trim().length() == 0;
    }
}
