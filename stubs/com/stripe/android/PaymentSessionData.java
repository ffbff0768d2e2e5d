package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

/**
 * Stand-in for the Stripe SDK's PaymentSessionData. The stand-in's session shows no method picker,
 * so its data never holds a chosen payment method.
 */
public class PaymentSessionData {

    PaymentSessionData() {
    }

    public PaymentMethod getPaymentMethod() {
        return null;
    }

    public boolean isPaymentReadyToCharge() {
        return false;
    }
}
