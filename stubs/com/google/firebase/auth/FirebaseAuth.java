package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
 * can't be reached here; it signs users in within this process. Phone sign-in: PhoneAuthProvider
 * "sends" the last six digits of the number as the SMS code, and a credential with that code signs
 * in a user who carries the number (as +digits), a uid fixed by the number and a new ID token.
 * A custom token signs in a user whose uid is the token, with no number. Tasks come back already
 * complete; auth state listeners hear on the main thread, once when added and on each sign-in and
 * sign-out. verifyIdToken is the check the backend replacement makes of a token the app sends it.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    /** Phone number by verification id, for each code "sent". */
    private final Map<String, String> verifications = new ConcurrentHashMap<>();
    /** Phone number by each ID token issued to a phone user. */
    private final Map<String, String> phoneNumbersByIdToken = new ConcurrentHashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phoneNumber = verifications.get(credential.getVerificationId());
        if (phoneNumber == null || !smsCode(phoneNumber).equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
        return signIn(uid, phoneNumber);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The custom token is empty."));
        }
        return signIn(token, null);
    }

    public void signOut() {
        currentUser = null;
        changed();
    }

    /**
     * The phone number (as signed in, +digits) of the user this stand-in issued idToken to, else null.
     */
    public String verifyIdToken(String idToken) {
        return idToken == null ? null : phoneNumbersByIdToken.get(idToken);
    }

    /** Starts a verification of phoneNumber (+digits) and returns its id. */
    String startVerification(String phoneNumber) {
        String verificationId = UUID.randomUUID().toString();
        verifications.put(verificationId, phoneNumber);
        return verificationId;
    }

    /** The code "sent" by SMS to phoneNumber: its last six digits. */
    static String smsCode(String phoneNumber) {
        return phoneNumber.substring(phoneNumber.length() - 6);
    }

    private Task<AuthResult> signIn(String uid, String phoneNumber) {
        String idToken = UUID.randomUUID().toString();
        if (phoneNumber != null) {
            phoneNumbersByIdToken.put(idToken, phoneNumber);
        }
        FirebaseUser user = new FirebaseUser(uid, phoneNumber, idToken);
        currentUser = user;
        changed();
        return Tasks.forResult(new AuthResult(user));
    }

    private void changed() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : listeners) {
            mainThread.post(() -> listener.onAuthStateChanged(this));
        }
    }
}
