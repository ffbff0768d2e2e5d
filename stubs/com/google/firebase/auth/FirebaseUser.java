package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Part of the Firebase Auth stand-in (see FirebaseAuth): the signed-in user, with the ID token
 * issued at sign-in.
 */
public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;
    private final String idToken;

    FirebaseUser(String uid, String phoneNumber, String idToken) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
        this.idToken = idToken;
    }

    public String getUid() {
        return uid;
    }

    /** The number signed in with, as +digits; null for a user signed in by custom token. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** An already complete Task with the token; it does not expire, so forceRefresh changes nothing. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
