package com.stripe.android.model;

import java.util.Map;

/**
 * Stand-in for the Stripe SDK's ConfirmPaymentIntentParams: which intent to confirm (by its client
 * secret) with which payment method, either an existing one or a new card.
 */
public class ConfirmPaymentIntentParams {

    private final String clientSecret;
    private final String paymentMethodId;
    private final PaymentMethodCreateParams paymentMethodCreateParams;

    private ConfirmPaymentIntentParams(String clientSecret, String paymentMethodId,
                                       PaymentMethodCreateParams paymentMethodCreateParams) {
        this.clientSecret = clientSecret;
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodCreateParams = paymentMethodCreateParams;
    }

    /** No redirect happens in the stand-in, so the return URL is not kept. */
    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret,
                                                                       String returnUrl) {
        return new ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null);
    }

    /** The stand-in keeps every card it makes, so the saving flag and extra params are not kept. */
    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(
            PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret, String returnUrl,
            boolean savePaymentMethod, Map<String, ?> extraParams) {
        return new ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams);
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        return paymentMethodCreateParams;
    }
}
