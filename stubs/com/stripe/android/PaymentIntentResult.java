package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/**
 * Stand-in for the Stripe SDK's PaymentIntentResult: the payment intent a confirmation left.
 */
public class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
