package com.telvono.parkeasy_android.firebase_database.async_result;

/**
 * This interface is for receiving the current price.
 */
public interface PriceListener {
    /**
     * Receives the price criteria together with its ceiling value.
     */
    void onPriceChange(String criteria, int ceiling);
}
