package com.syvetia.chat.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Conversions for PubNub time tokens, which count 1/10,000 ms (100 ns units) since the epoch.
 */
public class DateUtils {

    public static long convertPubnubTokenToLocalTime(Long timeToken) {
        // Integer division drops the sub-millisecond part, e.g. 15,000,000,000,001,234 / 10,000 =
        // 1,500,000,000,000 ms. A null token throws on unboxing.
        return timeToken / 10000L;
    }

    public static boolean isToday(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        // Year and day-of-year both must match, in the device's default time zone, so the same
        // date a year earlier is not today.
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
