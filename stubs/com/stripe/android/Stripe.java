package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Stripe SDK's Stripe client (Stripe billing can't be reached here). It makes
 * payment methods from typed cards and confirms payment intents in memory. Every confirmation
 * answers unpaid (RequiresPaymentMethod); only test code sets confirmationsSucceed. Like the SDK,
 * it hands a confirmation's outcome to the screen's onActivityResult with PAYMENT_REQUEST_CODE,
 * which the screen passes to onPaymentResult.
 */
public class Stripe {

    public static final String API_VERSION = "2020-03-02";

    static final int PAYMENT_REQUEST_CODE = 50000;
    private static final String EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret";

    /** Set only by tests: confirmations with a known payment method then succeed. */
    static boolean confirmationsSucceed = false;

    private static final AtomicInteger paymentMethodCount = new AtomicInteger();
    private static final Map<String, PaymentMethod> paymentMethods = new ConcurrentHashMap<>();
    private static final Map<String, PaymentIntent> paymentIntents = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    /**
     * The intent as last confirmed, or null if it was never confirmed.
     */
    public static PaymentIntent retrievePaymentIntent(String paymentIntentId) {
        return paymentIntentId == null ? null : paymentIntents.get(paymentIntentId);
    }

    /**
     * A payment method this stand-in made, or null.
     */
    public static PaymentMethod retrievePaymentMethod(String paymentMethodId) {
        return paymentMethodId == null ? null : paymentMethods.get(paymentMethodId);
    }

    public void createPaymentMethod(PaymentMethodCreateParams params,
                                    ApiResultCallback<PaymentMethod> callback) {
        PaymentMethod paymentMethod = makePaymentMethod(params);
        mainHandler.post(() -> {
            if (paymentMethod != null) {
                callback.onSuccess(paymentMethod);
            } else {
                callback.onError(new IllegalArgumentException("Your card's number or expiry date is invalid."));
            }
        });
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams params) {
        Intent data = confirm(params);
        mainHandler.post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void confirmPayment(Fragment fragment, ConfirmPaymentIntentParams params) {
        Intent data = confirm(params);
        mainHandler.post(() -> fragment.onActivityResult(PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data));
    }

    /**
     * Answers a result of confirmPayment through the callback and returns true; returns false for
     * any other activity result.
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        PaymentIntent paymentIntent = retrievePaymentIntent(intentId(data.getStringExtra(EXTRA_CLIENT_SECRET)));
        if (paymentIntent == null) {
            callback.onError(new IllegalArgumentException("No such payment intent."));
        } else {
            callback.onSuccess(new PaymentIntentResult(paymentIntent));
        }
        return true;
    }

    /**
     * Records the intent named by the client secret with its payment method and the outcome, and
     * returns the result data that names it.
     */
    private static Intent confirm(ConfirmPaymentIntentParams params) {
        String paymentIntentId = intentId(params.getClientSecret());
        if (paymentIntentId != null) {
            PaymentMethod paymentMethod = params.getPaymentMethodCreateParams() != null
                    ? makePaymentMethod(params.getPaymentMethodCreateParams())
                    : retrievePaymentMethod(params.getPaymentMethodId());
            String paymentMethodId = paymentMethod != null ? paymentMethod.id : params.getPaymentMethodId();
            StripeIntent.Status status = confirmationsSucceed && paymentMethod != null
                    ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod;
            paymentIntents.put(paymentIntentId, new PaymentIntent(paymentIntentId, status, paymentMethodId, paymentMethod));
        }
        return new Intent().putExtra(EXTRA_CLIENT_SECRET, params.getClientSecret());
    }

    private static PaymentMethod makePaymentMethod(PaymentMethodCreateParams params) {
        PaymentMethod paymentMethod = params.toPaymentMethod("pm_" + paymentMethodCount.incrementAndGet());
        if (paymentMethod != null) {
            paymentMethods.put(paymentMethod.id, paymentMethod);
        }
        return paymentMethod;
    }

    /** The intent id is the client secret's part before "_secret_". */
    private static String intentId(String clientSecret) {
        int end = clientSecret == null ? -1 : clientSecret.indexOf("_secret_");
        return end > 0 ? clientSecret.substring(0, end) : null;
    }
}
