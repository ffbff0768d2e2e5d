package com.telvono.parkeasy_android.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Splits a duration into days, hours, minutes and seconds. Two units are in use: a long is
 * milliseconds, an int is seconds.
 */
public class Converter {

    /**
     * Milliseconds, e.g. 3 725 000 gives 0d 1h 2m 5s. Remainders below one second are dropped.
     */
    public static Time convert(long milliseconds) {
        return new Time(milliseconds / 1000L);
    }

    /**
     * Seconds, e.g. 125 gives 0d 0h 2m 5s.
     */
    public static Time convert(int seconds) {
        return new Time(seconds);
    }

    public static int convertDpToPixel(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Each part is the remainder within the next larger unit: hour 0..23, minute and second
     * 0..59. The day count has no upper bound.
     */
    public static class Time {
        private final int day;
        private final int hour;
        private final int minute;
        private final int second;

        Time(long totalSeconds) {
            day = (int) (totalSeconds / 86400);
            hour = (int) (totalSeconds % 86400 / 3600);
            minute = (int) (totalSeconds % 3600 / 60);
            second = (int) (totalSeconds % 60);
        }

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getSecond() {
            return second;
        }
    }
}
