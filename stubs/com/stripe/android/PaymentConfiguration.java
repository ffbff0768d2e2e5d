package com.stripe.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Stripe SDK's PaymentConfiguration: keeps the publishable key in the app's
 * preferences, so every screen finds it once init has run.
 */
public class PaymentConfiguration {

    private static final String PREFS = "PaymentConfiguration";
    private static final String KEY_PUBLISHABLE_KEY = "key_publishable_key";

    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public static void init(Context context, String publishableKey) {
        prefs(context).edit().putString(KEY_PUBLISHABLE_KEY, publishableKey).apply();
    }

    /**
     * Reads the key from preferences and builds a new object on each call, whereas the SDK caches
     * one instance after the first load.
     */
    public static PaymentConfiguration getInstance(Context context) {
        String publishableKey = prefs(context).getString(KEY_PUBLISHABLE_KEY, null);
        if (publishableKey == null) {
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        }
        return new PaymentConfiguration(publishableKey);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getPublishableKey() {
        return publishableKey;
    }
}
