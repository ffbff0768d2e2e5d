package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's PaymentIntent: an intent as the Stripe stand-in last confirmed it.
 */
public class PaymentIntent implements StripeIntent {

    /**
     * Keeps only four fields, whereas the SDK's intent also carries amount, currency, client
     * secret and more.
     */
    private final String id;
    private final Status status;
    private final String paymentMethodId;
    private final PaymentMethod paymentMethod;

    public PaymentIntent(String id, Status status, String paymentMethodId, PaymentMethod paymentMethod) {
        this.id = id;
        this.status = status;
        this.paymentMethodId = paymentMethodId;
        this.paymentMethod = paymentMethod;
    }

    public String getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
