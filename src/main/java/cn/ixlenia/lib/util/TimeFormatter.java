/*
 * Picks between a list item's date and time strings, comparing the date with today's yyyy-MM-dd
 * text.
 */
package cn.ixlenia.lib.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats an item's date and time for lists: today's items show only their time, others their
 * date.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(Context context, String date, String time) {
        // Without a date the time is shown, or an empty string when both are missing; today's date
        // with an empty time still shows the date.
        if (date == null || date.length() == 0) {
            return time == null ? "" : time;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(date) && time != null && time.length() > 0) {
            return time;
        }
        return date;
    }
}
