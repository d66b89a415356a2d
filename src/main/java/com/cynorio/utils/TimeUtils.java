/*
 * Helpers for times and dates: unit conversions, local-calendar values (weekday with Monday as 1,
 * minutes since midnight), "HH:MM:SS" text, and conversion to and from the server's date text.
 * Each formatter is a new SimpleDateFormat per call. stringToDate tries the space-separated
 * pattern first and then the ISO 'T' pattern, returning null for empty or unparseable input.
 */
package com.cynorio.utils;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static final String TAG = TimeUtils.class.getSimpleName();

    /**
     * Dates on the dispatch server's wire, in local time.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fallback pattern tried by stringToDate when the space-separated one fails.
     */
    private static final String SERVER_DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";

    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

    public static int secondsToMilliseconds(int seconds) {
        // int arithmetic: inputs above 2147483 seconds overflow and wrap.
        return seconds * 1000;
    }

    public static double millisecondsToSeconds(long milliseconds) {
        return milliseconds / 1000.0;
    }

    public static double millisecondsToMinutes(long milliseconds) {
        return milliseconds / 60000.0;
    }

    public static double secondsToMinutes(int seconds) {
        return seconds / 60.0;
    }

    public static int minutesToSeconds(double minutes) {
        // Rounds to the nearest second, e.g. 1.5 minutes gives 90 and 0.01 minutes (0.6 s) gives
        // 1.
        return (int) Math.round(minutes * 60);
    }

    /**
     * Day of the week of the tariffs: 1 - Monday ... 7 - Sunday.
     */
    public static int getWeekDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1 - Sunday ... 7 - Saturday
        // Sunday (1) maps to 7 and every other day shifts down by one, e.g. Monday 2 gives 1 and
        // Saturday 7 gives 6.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    public static int minutesFromMidnight() {
        return minutesFromMidnight(new Date());
    }

    public static int minutesFromMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date leaves the calendar at the current time.
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Seconds as "HH:MM:SS".
     */
    public static String formatSeconds(int seconds) {
        // Negative input is clamped to zero, and hours do not wrap at 24, e.g. 90061 gives
        // "25:01:01".
        int value = Math.max(seconds, 0);
        return String.format(Locale.US, "%02d:%02d:%02d", value / 3600, (value / 60) % 60, value % 60);
    }

    public static DateFormat getTimeFormat() {
        // A fresh instance per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
    }

    public static String dateToString(Date date) {
        if (date == null) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
    }

    public static Date stringToDate(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Parsing uses the trimmed text, but the warning logs the value as received.
        String text = value.trim();
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(SERVER_DATE_FORMAT_ISO, Locale.US).parse(text);
            } catch (ParseException e1) {
                Log.w(TAG, "Unparseable date: " + value);
                return null;
            }
        }
    }
}
