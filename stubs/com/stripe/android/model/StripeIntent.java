package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's StripeIntent: the states of a payment intent that the app tells apart.
 */
public interface StripeIntent {

    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }
}
