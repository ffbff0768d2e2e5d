package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

import java.util.List;

/**
 * Stand-in for the Stripe SDK's PaymentSessionConfig. The stand-in's session asks for no shipping
 * and shows no picker, so the settings are taken and not kept.
 */
public class PaymentSessionConfig {

    private PaymentSessionConfig() {
    }

    public static class Builder {

        public Builder setShippingInfoRequired(boolean shippingInfoRequired) {
            return this;
        }

        public Builder setShippingMethodsRequired(boolean shippingMethodsRequired) {
            return this;
        }

        public Builder setPaymentMethodTypes(List<PaymentMethod.Type> paymentMethodTypes) {
            return this;
        }

        public Builder setShouldShowGooglePay(boolean shouldShowGooglePay) {
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig();
        }
    }
}
