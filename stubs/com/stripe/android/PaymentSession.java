package com.stripe.android;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

/**
 * Stand-in for the Stripe SDK's PaymentSession. It shows no payment method picker: init reports the
 * session's data once, with no method chosen.
 */
public class PaymentSession {

    public PaymentSession(ComponentActivity activity, PaymentSessionConfig config) {
    }

    public PaymentSession(Fragment fragment, PaymentSessionConfig config) {
    }

    public void init(PaymentSessionListener listener) {
        listener.onPaymentSessionDataChanged(new PaymentSessionData());
    }

    public interface PaymentSessionListener {

        void onPaymentSessionDataChanged(PaymentSessionData data);

        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);
    }
}
