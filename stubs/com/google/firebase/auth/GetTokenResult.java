package com.google.firebase.auth;

/**
 * Part of the Firebase Auth stand-in (see FirebaseAuth): a user's ID token, which
 * FirebaseAuth.verifyIdToken checks.
 */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
