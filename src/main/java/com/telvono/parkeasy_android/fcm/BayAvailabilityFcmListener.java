/*
 * Callback interface receiving the zone ID whose subscription has expired.
 */
package com.telvono.parkeasy_android.fcm;

public interface BayAvailabilityFcmListener{
    void onSubscriptionExpired(String zoneId);
}
