package com.stripe.android;

/**
 * Stand-in for the Stripe SDK's EphemeralKeyUpdateListener: receives the raw key JSON, or a failure.
 */
public interface EphemeralKeyUpdateListener {

    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
