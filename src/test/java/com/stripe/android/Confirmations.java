package com.stripe.android;

/** Lets a test have the Stripe stand-in answer its payment confirmations paid (or unpaid again). */
public final class Confirmations {

    private Confirmations() {
    }

    public static void answerPaid(boolean paid) {
        Stripe.confirmationsSucceed = paid;
    }
}
