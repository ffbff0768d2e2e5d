/*
 * Maps reservation states to lowercase status strings, so a raw string can be checked against a
 * state or turned into one.
 */
package com.telvono.parkeasy_android.enums;

import com.telvono.parkeasy_android.debug.Log;

public enum ReservationStatus {
    /**
     * CHARGING matches "hourly_charging", not "charging".
     */
    UNCLAIMED("unclaimed"), ACTIVATED("activated"), CHARGING("hourly_charging"), CANCELLED("cancelled"), CLAIMED("claimed"), EXPIRED("expired");

    private String status;

    ReservationStatus(String status) {
        this.status = status;
    }

    public String string() {
        return this.status;
    }

    /**
     * Compares case-sensitively: ACTIVATED.isEqual("activated") is true, but "Activated" is false.
     */
    public boolean isEqual(String comparison) {
        for (ReservationStatus status : ReservationStatus.values()) {
            if (status == this && status.string().equals(comparison)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the input first, so "CLAIMED" yields CLAIMED. A null input throws
     * NullPointerException, and an unmatched one is logged and then throws RuntimeException.
     */
    public static ReservationStatus constructor(String input) {

        for (ReservationStatus status : ReservationStatus.values()) {
            if (status.string().equals(input.toLowerCase())) {
                return status;
            }
        }
        Log.d("ReservationStatus", "input: " + input);
        throw new RuntimeException("Unknown reservation status : " + input);
    }

}
