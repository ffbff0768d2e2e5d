package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's PaymentMethodCreateParams: the card details the user typed, which the
 * Stripe stand-in turns into a PaymentMethod.
 */
public class PaymentMethodCreateParams {

    private final Card card;

    private PaymentMethodCreateParams(Card card) {
        this.card = card;
    }

    public static PaymentMethodCreateParams create(Card card) {
        return new PaymentMethodCreateParams(card);
    }

    /**
     * The payment method these details make under the given id, or null when the number or expiry
     * month is not a card's.
     */
    public PaymentMethod toPaymentMethod(String id) {
        if (card.number == null || !card.number.matches("\\d{12,19}")
                || card.expiryMonth == null || card.expiryMonth < 1 || card.expiryMonth > 12 || card.expiryYear == null) {
            return null;
        }
        return new PaymentMethod(id, new PaymentMethod.Card(CardBrand.fromNumber(card.number),
                card.number.substring(card.number.length() - 4), card.expiryMonth, card.expiryYear));
    }

    public static class Card {

        private final String number;
        private final Integer expiryMonth;
        private final Integer expiryYear;

        private Card(Builder builder) {
            number = builder.number;
            expiryMonth = builder.expiryMonth;
            expiryYear = builder.expiryYear;
        }

        public static class Builder {

            private String number;
            private Integer expiryMonth;
            private Integer expiryYear;

            public Builder setNumber(String number) {
                this.number = number;
                return this;
            }

            public Builder setExpiryMonth(Integer expiryMonth) {
                this.expiryMonth = expiryMonth;
                return this;
            }

            public Builder setExpiryYear(Integer expiryYear) {
                this.expiryYear = expiryYear;
                return this;
            }

            /** The stand-in checks no CVC, so it keeps none. */
            public Builder setCvc(String cvc) {
                return this;
            }

            public Card build() {
                return new Card(this);
            }
        }
    }
}
