package com.telvono.parkeasy_android.authentication.phone_authentication;

import android.app.Activity;

import androidx.annotation.StringDef;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredImpl;
import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.WorldTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
facade class that provides an interface for verifying the user's phone number,
currently backed by Firebase

the caller of this class is not tied to a particular phone number verification service
 */
public class PhoneNumberVerifier {
    private static final String TAG = "PhoneNumberVerifier";

    /**
     * PROVIDER names the verification backend in use and holds the same value as FIREBASE.
     */
    public static final String PROVIDER="FIREBASE";
    public static final String FIREBASE="FIREBASE";
    public static final String DIGITS="DIGITS";
    @StringDef({FIREBASE, DIGITS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Provider {}

    /**
     * Records the sign-in request in analytics first, then always routes to the Firebase flow, the
     * only one wired here.
     */
    public static void verifyPhoneNumber(Activity activity, String phoneNumber, PhoneNumberVerifierCallback callback){
        MixPanel.addParameter("PhoneNumber", phoneNumber);
        MixPanel.track(activity, MixPanel.BasicEventName.REQUEST_MOBILE_SIGN_IN);
        Log.v(TAG, "verify phone number with firebase, timestamp: "+ WorldTime.currentTimeMillis());
        verifyWithFirebase(activity, phoneNumber, callback);
    }

    private static void verifyWithFirebase(Activity activity, String phoneNumber, PhoneNumberVerifierCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // Three cases: no Firebase user, a user without a phone number, or a user with one whose
        // ID token is then checked.
        if(firebaseUser==null){
            // user is not signed in with firebase
            // do firebase number verification before login in app server
            FirebasePhoneAuthActivity.verifyPhoneNumber(activity, phoneNumber, callback);

        }else{
            if(firebaseUser.getPhoneNumber()==null){
                // user is signed in with another firebase provider but phone number has not been verified
                // we need to verify phone number first before login in app server
                FirebasePhoneAuthActivity.verifyPhoneNumber(activity, phoneNumber, callback);
                return;
            }

            // at this point the user is sure to have a verified phone number with a firebase provider
            // now we need to check for id token validity
            Task<GetTokenResult> tokenTask = firebaseUser.getIdToken(false);
            // false means no forced refresh, so a cached unexpired token passes; the callback is
            // reached only from this listener.
            tokenTask.addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    // The token itself is not handed on; the credential comes from
                    // AuthServerCredImpl.
                    if(task.isSuccessful()){
                        // our firebase user is good for app server authentication
                        callback.onVerified(AuthServerCredImpl.getFirebasePhoneAuthCredentials());
                    }else{
                        // our firebase user token is invalid
                        Result.Error error = new Result.Error(ErrorCode.ErrorCause.FIREBASE_ID_TOKEN_MISSING);
                        // Any failed token fetch is reported as FIREBASE_ID_TOKEN_MISSING; the
                        // task's exception is not passed to the callback.
                        callback.onVerificationFailed(error);
                    }
                }
            });
        }

    }
}
