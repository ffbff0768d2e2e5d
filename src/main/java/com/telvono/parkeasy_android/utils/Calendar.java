/*
 * Wraps a java.util.Calendar that is set once to the given instant and then only read. Each getter
 * returns one field of it, and the month is shifted to start at 1.
 */
package com.telvono.parkeasy_android.utils;

import java.util.GregorianCalendar;

/**
 * The date and time parts of one instant, in the device's time zone.
 */
public class Calendar {
    private java.util.Calendar calendar;

    private Calendar(long timeMillis) {
        // GregorianCalendar() starts at the current time in the default zone; setTimeInMillis then
        // moves it to the given instant and keeps that zone.
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeMillis);
    }

    public static Calendar getInstance(long timeMillis) {
        return new Calendar(timeMillis);
    }

    public int getMinute() {
        return calendar.get(java.util.Calendar.MINUTE);
    }

    /**
     * 0..23.
     */
    public int getHour() {
        return calendar.get(java.util.Calendar.HOUR_OF_DAY);
    }

    /**
     * 1 is Sunday, 7 is Saturday.
     */
    public int getDayOfTheWeekInt() {
        return calendar.get(java.util.Calendar.DAY_OF_WEEK);
    }

    public int getDayOfTheMonth() {
        return calendar.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * 1 is January, 12 is December.
     */
    public int getMonth() {
        // java.util.Calendar counts months from 0, so the +1 turns, for example, 0 (January) into
        // 1.
        return calendar.get(java.util.Calendar.MONTH) + 1;
    }

    public int getYear() {
        return calendar.get(java.util.Calendar.YEAR);
    }
}
