/*
 * Callback through which phone number verification reports either the credential used for app
 * server sign-in or a Result.Error describing the failure.
 */
package com.telvono.parkeasy_android.authentication.phone_authentication;

import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.generic_class_interface.Result;

public interface PhoneNumberVerifierCallback {
    public void onVerified(AuthServerCredential firebaseAuthCredential);
    public void onVerificationFailed(Result.Error error);
}
