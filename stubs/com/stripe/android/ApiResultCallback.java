package com.stripe.android;

/**
 * Stand-in for the Stripe SDK's ApiResultCallback (Stripe billing can't be reached here): the answer
 * of an asynchronous Stripe call.
 */
public interface ApiResultCallback<ResultType> {

    void onSuccess(ResultType result);

    void onError(Exception e);
}
