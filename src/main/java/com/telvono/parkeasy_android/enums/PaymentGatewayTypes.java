/*
 * Holds string constants naming the three payment gateways, for code that works with gateway names
 * as plain strings.
 */
package com.telvono.parkeasy_android.enums;

public final class PaymentGatewayTypes {

    public static final String BILLPLZ = "Billplz";
    public static final String BRAINTREE = "Braintree";
    public static final String STRIPE = "Stripe";
}
