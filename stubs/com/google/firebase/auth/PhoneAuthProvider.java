package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

/**
 * Part of the Firebase Auth stand-in (see FirebaseAuth): phone number verification. A number in
 * international form (+, then 7 to 15 digits, spaces, dashes or brackets between) gets a new
 * verification id through onCodeSent, and its SMS code, the last six digits, goes to the log
 * instead of a phone; any other number fails with FirebaseAuthInvalidCredentialsException.
 * Callbacks come on the main thread.
 */
public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String digits = options.phoneNumber == null ? "" : options.phoneNumber.replaceAll("[^0-9]", "");
        Handler mainThread = new Handler(Looper.getMainLooper());
        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[0-9 ()-]+") || digits.length() < 7 || digits.length() > 15) {
            mainThread.post(() -> options.callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")));
            return;
        }
        String phoneNumber = "+" + digits;
        String verificationId = FirebaseAuth.getInstance().startVerification(phoneNumber);
        Log.i(TAG, "SMS code for " + phoneNumber + ": " + FirebaseAuth.smsCode(phoneNumber));
        mainThread.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }
}
