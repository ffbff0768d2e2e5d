package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Part of the Firebase Auth stand-in (see FirebaseAuth): a malformed phone number, or an SMS code
 * or token that doesn't match.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
