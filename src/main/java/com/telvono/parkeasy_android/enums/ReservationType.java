/*
 * Holds string constants naming the reservation types, compared as plain strings.
 */
package com.telvono.parkeasy_android.enums;

public final class ReservationType {
    public static final String NORMAL = "Normal";
    public static final String SHARGE = "Sharge";
    public static final String EV = "EV";
}
