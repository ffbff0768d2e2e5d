package com.stripe.android;

/**
 * Stand-in for the Stripe SDK's EphemeralKeyProvider: the app's source of customer keys.
 */
public interface EphemeralKeyProvider {

    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
