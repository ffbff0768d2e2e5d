package com.stripe.android;

import android.content.Context;

/**
 * Stand-in for the Stripe SDK's CustomerSession: holds the signed-in customer's key provider until
 * the session ends. It asks the provider for nothing; the app requests its key itself.
 */
public class CustomerSession {

    private static EphemeralKeyProvider keyProvider;

    public static void initCustomerSession(Context context, EphemeralKeyProvider provider) {
        keyProvider = provider;
    }

    public static void endCustomerSession() {
        keyProvider = null;
    }
}
