/*
 * Contract for holding the payment method the user picked: gateway, method id, card details and
 * card expiry.
 */
package com.telvono.parkeasy_android;

import com.telvono.parkeasy_android.entities.Card;

public interface PaymentMethodInterface {
    void setPaymentMethodInfo(String paymentGateway, String paymentMethodId, Card cardInfo);

    String getPaymentGateway();

    String getPaymentMethodId();

    Integer getExpiryMonth();

    Integer getExpiryYear();

    Card getCardInfo();
}
