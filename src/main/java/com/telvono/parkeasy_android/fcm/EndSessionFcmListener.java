/*
 * Callback interface receiving the reservation ID carried by an end-session message.
 */
package com.telvono.parkeasy_android.fcm;

public interface EndSessionFcmListener {
    void onEndSessionFcmReceived(String reservationID);
}
