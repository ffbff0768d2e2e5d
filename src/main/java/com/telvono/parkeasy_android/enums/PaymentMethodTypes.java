/*
 * Holds string constants for the payment method kinds; ONLINE_BANKING contains a space, "Online
 * Banking".
 */
package com.telvono.parkeasy_android.enums;

public final class PaymentMethodTypes {

    public static final String CARD = "Card";
    public static final String ONLINE_BANKING = "Online Banking";
    public static final String NONE = "None";
}
