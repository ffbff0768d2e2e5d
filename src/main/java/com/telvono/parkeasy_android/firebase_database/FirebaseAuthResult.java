package com.telvono.parkeasy_android.firebase_database;

import com.google.firebase.auth.AuthResult;

/**
 * this interface is used to receive the result of a firebase authentication.
 * To determine the success or failure only onAuthenticated and onAuthenticationFailed should be considered.
 */
public interface FirebaseAuthResult {
    /**
     * Also receives the stored result when already authenticated, not only a fresh sign-in.
     */
    void onAuthenticated(AuthResult authResult);


    void onAuthenticationFailed();


}
