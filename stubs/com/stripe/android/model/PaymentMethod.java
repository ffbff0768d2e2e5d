package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's PaymentMethod: a card the stand-in made from the numbers the user
 * typed, keeping only its last four digits, brand and expiry.
 */
public class PaymentMethod {

    public final String id;
    public final Card card;

    PaymentMethod(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public enum Type {
        Card
    }

    public static class Card {

        public final CardBrand brand;
        public final String last4;
        public final Integer expiryMonth;
        public final Integer expiryYear;

        Card(CardBrand brand, String last4, Integer expiryMonth, Integer expiryYear) {
            this.brand = brand;
            this.last4 = last4;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }
    }
}
