package com.telvono.parkeasy_android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and conversions for the values the server sends as text.
 */
public class Regex {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern NUMERIC = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * The server's "Success" and a "true" are true, in any letter case. Anything else, null
     * included, is false.
     */
    public static boolean stringToBoolean(String value) {
        if (value == null)
            return false;
        String trimmed = value.trim();
        return trimmed.equalsIgnoreCase("Success") || trimmed.equalsIgnoreCase("true");
    }

    /**
     * "12" gives 12; a decimal string such as "12.0" is cut to its whole part. Text that is not a
     * number throws NumberFormatException.
     */
    public static int convertNumberStringToInteger(String number) {
        String trimmed = number.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(trimmed);
        }
    }

    /**
     * Text that is not a number throws NumberFormatException.
     */
    public static double convertNumberStringToDouble(String number) {
        return Double.parseDouble(number.trim());
    }

    /**
     * Epoch milliseconds as a date in the device's time zone, e.g. "31 Dec 2027".
     */
    public static String convertTimestampToDateString(long timestampMillis) {
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date(timestampMillis));
    }

    /**
     * True for a well-formed address such as "name@mail.example.com"; null and blanks are false.
     */
    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    /**
     * True for a plain decimal number such as "12", "-3" or "10.50".
     */
    public static boolean isNumeric(String text) {
        return text != null && NUMERIC.matcher(text.trim()).matches();
    }
}
