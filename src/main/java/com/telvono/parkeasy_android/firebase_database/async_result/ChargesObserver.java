/*
 * Callback interface delivering a message string together with a Charges object.
 */
package com.telvono.parkeasy_android.firebase_database.async_result;

import com.telvono.parkeasy_android.entities.Charges;

public interface ChargesObserver {
    void onPriceChange(String message, Charges charges);
}
