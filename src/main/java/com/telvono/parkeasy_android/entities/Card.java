/*
 * Immutable card details assembled through the nested Builder. Callers chain setters on a Builder,
 * and create then copies the collected values into the final fields of a new Card.
 */
package com.telvono.parkeasy_android.entities;

public class Card {

    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String cvc;
    private final String brand;

    /**
     * Private, so a Card can only come from Builder.create; any field never set on the builder is
     * null here.
     */
    private Card(Builder builder) {
        number = builder.number;
        expiryMonth = builder.expiryMonth;
        expiryYear = builder.expiryYear;
        cvc = builder.cvc;
        brand = builder.brand;
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getCvc() {
        return cvc;
    }

    public String getBrand() {
        return brand;
    }

    public static class Builder {

        private String number;
        private Integer expiryMonth;
        private Integer expiryYear;
        private String cvc;
        private String brand;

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

        public Builder setCvc(String cvc) {
            this.cvc = cvc;
            return this;
        }

        public Builder setBrand(String brand) {
            this.brand = brand;
            return this;
        }

        /**
         * Each call builds a new Card from the builder's current values, so one builder can
         * produce several cards, and later setter calls leave cards already created unchanged.
         */
        public Card create() {
            return new Card(this);
        }
    }
}
