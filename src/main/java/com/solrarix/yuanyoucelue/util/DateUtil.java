package com.solrarix.yuanyoucelue.util;

import android.support.annotation.StringRes;

import com.solrarix.yuanyoucelue.MyApplication;
import com.solrarix.yuanyoucelue.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time util to manipulate time. Contains two functional tools.  One is used to get the current time in a special way.
 * One is used to compute the time difference between the current time and the convert time.
 */
public class DateUtil {

    /**
     * Durations in milliseconds, the unit of Date.getTime().
     */
    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 86400000L;
    private static final long ONE_WEEK = 604800000L;
    /**
     * These strings are read from resources when the class first loads, so
     * MyApplication.getInstance() must already be set by then.
     */
    private static final String ONE_SECOND_AGO = getStringFromResId(R.string.ONE_SECOND_AGO);
    private static final String ONE_MINUTE_AGO = getStringFromResId(R.string.ONE_MINUTE_AGO);
    private static final String ONE_HOUR_AGO = getStringFromResId(R.string.ONE_HOUR_AGO);
    private static final String ONE_DAY_AGO = getStringFromResId(R.string.ONE_DAY_AGO);
    private static final String ONE_WEEK_AGO = getStringFromResId(R.string.ONE_WEEK_AGO);
    private static final String ONE_MONTH_AGO = getStringFromResId(R.string.ONE_MONTH_AGO);
    private static final String ONE_YEAR_AGO = getStringFromResId(R.string.ONE_YEAR_AGO);

    private static String getStringFromResId(@StringRes int resid) {
        return MyApplication.getInstance().getResources()
                .getString(resid);
    }

    public static String getComputeDateAndTime(String datetime) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Input that does not match yyyy-MM-dd HH:mm:ss is given back as it is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
            return datetime;
        }
        return format(date);
    }

    /**
     * relative time to simple calculate
     */
    public static String format(Date date) {
        String ret;
        // delta is milliseconds elapsed since date. A future date gives a negative delta, which
        // lands in the first branch.
        long delta = new Date().getTime() - date.getTime();
        if (delta < 1L * ONE_MINUTE) {
            long f = toSeconds(delta);
            // The clamp turns zero or negative counts into 1, so the text never reads "0 seconds
            // ago".
            ret = (f <= 0 ? 1 : f) + ONE_SECOND_AGO;
        } else if (delta < 60L * ONE_MINUTE) {
            long f = toMinutes(delta);
            ret = (f <= 0 ? 1 : f) + ONE_MINUTE_AGO;
        } else if (delta < 24L * ONE_HOUR) {
            long f = toHours(delta);
            ret = (f <= 0 ? 1 : f) + ONE_HOUR_AGO;
        } else if (delta < 48L * ONE_HOUR) {
            ret = getStringFromResId(R.string.yesterday);
        } else if (delta < 7L * ONE_DAY) {
            long f = toDays(delta);
            ret = (f <= 0 ? 1 : f) + ONE_DAY_AGO;
        } else if (delta < 4L * ONE_WEEK) {
            long f = toWeeks(delta);
            ret = (f <= 0 ? 1 : f) + ONE_WEEK_AGO;
        } else if (delta < 12 * 4L * ONE_WEEK) {
            long f = toMonths(delta);
            ret = (f <= 0 ? 1 : f) + ONE_MONTH_AGO;
        } else {
            // Years are 360-day blocks, so 340 days gives 0, which the clamp shows as 1.
            long f = toYears(delta);
            ret = (f <= 0 ? 1 : f) + ONE_YEAR_AGO;
        }
        return ret;
    }

    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    private static long toWeeks(long date) {
        return toDays(date) / 7L;
    }

    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        return toMonths(date) / 12L;
    }

    /**
     * Get the current specified format of the time
     */
    public static String getCurrentTime(String format) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Get the current specified format of the time
     * {@link #getCurrentTime(String)}
     */
    public static String getCurrentTime() {
        return getCurrentTime("yyyy-MM-dd HH:mm");
    }
}
