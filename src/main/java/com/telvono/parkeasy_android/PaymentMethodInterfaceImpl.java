/*
 * Single process-wide holder for the payment method chosen in PaymentMethodsActivity, which other
 * screens can read back through the interface getters. setPaymentMethodInfo replaces every field
 * at once, and the expiry values are copied out of the card at that moment. Until the first set
 * call, every getter returns null.
 */
package com.telvono.parkeasy_android;

import com.telvono.parkeasy_android.entities.Card;

public class PaymentMethodInterfaceImpl implements PaymentMethodInterface {
    private static PaymentMethodInterfaceImpl INSTANCE = null;
    private String paymentGateway, paymentMethodId;
    private Integer expiryMonth, expiryYear;
    private Card cardInfo;

    /**
     * Synchronized lazy creation, so concurrent first callers still end up sharing one instance.
     */
    public static synchronized PaymentMethodInterfaceImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PaymentMethodInterfaceImpl();
        }
        return INSTANCE;
    }

    @Override
    public void setPaymentMethodInfo(String paymentGateway, String paymentMethodId, Card cardInfo) {
        this.paymentGateway = paymentGateway;
        this.paymentMethodId = paymentMethodId;
        this.cardInfo = cardInfo;
        // For a gateway with no card, such as the Billplz choice, cardInfo is null and both expiry
        // fields become null instead of throwing.
        this.expiryMonth = cardInfo == null ? null : cardInfo.getExpiryMonth();
        this.expiryYear = cardInfo == null ? null : cardInfo.getExpiryYear();
    }

    @Override
    public String getPaymentGateway() {
        return this.paymentGateway;
    }

    @Override
    public String getPaymentMethodId() {
        return this.paymentMethodId;
    }

    @Override
    public Integer getExpiryMonth() {
        return this.expiryMonth;
    }

    @Override
    public Integer getExpiryYear() {
        return this.expiryYear;
    }

    @Override
    public Card getCardInfo() {
        return this.cardInfo;
    }

}
