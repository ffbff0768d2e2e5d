package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's CardBrand: the brand of a card, told from its number's prefix.
 */
public enum CardBrand {
    Visa,
    MasterCard,
    Amex,
    Unknown;

    static CardBrand fromNumber(String number) {
        if (number.startsWith("4")) {
            return Visa;
        } else if (number.matches("^(5[1-5]|2[2-7]).*")) {
            return MasterCard;
        } else if (number.matches("^3[47].*")) {
            return Amex;
        }
        return Unknown;
    }
}
