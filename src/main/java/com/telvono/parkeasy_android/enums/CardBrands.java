/*
 * Maps a card brand name to the drawable resource id of its icon. Mastercard and Visa have their
 * own images, and every other brand, including unknown, shares the generic credit card image.
 */
package com.telvono.parkeasy_android.enums;

import com.telvono.parkeasy_android.R;

public enum CardBrands{

    amex(R.drawable.credit_card),
    diners(R.drawable.credit_card),
    discover(R.drawable.credit_card),
    jcb(R.drawable.credit_card),
    mastercard(R.drawable.card_master),
    unionpay(R.drawable.credit_card),
    visa(R.drawable.card_visa),
    unknown(R.drawable.credit_card);

    private int imageCode;
    CardBrands(int imageCode){
        this.imageCode = imageCode;
    }
    private int getImageCode(){
        return imageCode;
    }
    /**
     * Matches the brand case-insensitively, so "VISA" becomes "visa" and returns the Visa image. A
     * null brand returns 0, and any name outside the eight listed throws IllegalStateException.
     */
    public static int getImageCode(String brand) {
        if (brand!= null) {
            switch (brand.toLowerCase()) {
                case "amex":
                    return amex.getImageCode();
                case "diners":
                    return diners.getImageCode();
                case "discover":
                    return discover.getImageCode();
                case "jcb":
                    return jcb.getImageCode();
                case "mastercard":
                    return mastercard.getImageCode();
                case "unionpay":
                    return unionpay.getImageCode();
                case "visa":
                    return visa.getImageCode();
                case "unknown":
                    return unknown.getImageCode();

                default:
                    throw new IllegalStateException("Unexpected value: " + brand);
            }
            
        }

        return 0;
    }
}
