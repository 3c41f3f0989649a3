/*
 * Static date helpers that each work on a fresh Calendar in the default time zone. They read the
 * year and the 1-based month, parse text with a pattern and rethrow failures as unchecked
 * exceptions, shift a date by whole days, and move a date to the first or last second of its day.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 月份，1-12
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so January (0) becomes 1 and December (11) becomes 12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            // A new SimpleDateFormat is created on each call, so no formatter instance is ever
            // shared between callers.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The text that failed to parse becomes the message, and the ParseException is kept as
            // the cause.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * n天后的同一时刻
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Negative counts move backwards, and adding to DAY_OF_MONTH carries over month and year
        // ends, e.g. 2026-12-31 plus 1 gives 2027-01-01.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 当天的00:00:00（isStart为true）或23:59:59
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
        calendar.set(Calendar.SECOND, isStart ? 0 : 59);
        // Milliseconds are zeroed in both cases, so the end of the day is 23:59:59.000, not .999.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
