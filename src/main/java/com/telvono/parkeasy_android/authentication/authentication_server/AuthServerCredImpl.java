/*
 * Base class for the provider credentials, which store an id and a token. Its static factories
 * build a credential from whichever provider session is current. getAuthCredential dispatches on a
 * LoginMethod constant to the Facebook or phone factory. Each factory reads the SDK's current
 * session and returns null when no usable one exists. Subclasses supply parameterize and
 * getProvider; this class only stores and returns the two strings.
 */
package com.telvono.parkeasy_android.authentication.authentication_server;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.telvono.parkeasy_android.authentication.LoginMethod;

public abstract class AuthServerCredImpl implements AuthServerCredential {

    //////////////////////////////////////
    //region : STATIC
    //////////////////////////////////////

    public static AuthServerCredential getAuthCredential(@NonNull @LoginMethod.Type String loginMethod) {

        // Only the two LoginMethod constants are handled, and lint checks callers against them
        // through the StringDef. Any other string throws at runtime.
        switch (loginMethod) {
            case LoginMethod.FACEBOOK:
                return getFacebookCredentials();

            case LoginMethod.MOBILE:
                return getMobileAuthCredential();

            default:
                throw new IllegalArgumentException("Invalid login method type");
        }
    }

    public static AuthServerCredential getMobileAuthCredential() {
        return getFirebasePhoneAuthCredentials();
    }

    public static AuthServerCredential getFacebookCredentials() {

        // Reads the Facebook SDK's current access token, whose user id becomes the credential id.
        // Without a Facebook session the result is null.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            return new FacebookAuthServerCredential(accessToken.getUserId(), accessToken.getToken());
        }

        return null;
    }

    public static AuthServerCredential getFirebasePhoneAuthCredentials() {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A credential is built only for a signed-in Firebase user whose phone number is non-null
        // and non-empty.
        if (firebaseUser != null && firebaseUser.getPhoneNumber() != null && firebaseUser.getPhoneNumber().length() > 0) {

            // getIdToken(false) does not force a refresh, and this code does not wait for the
            // task. A token is read only if the task has already succeeded at this point;
            // otherwise the method falls through to null.
            Task<GetTokenResult> tokenTask = firebaseUser.getIdToken(false);
            String idToken = tokenTask.isSuccessful() ? tokenTask.getResult().getToken() : null;
            if (idToken != null) {
                return new FirebasePhoneAuthServerCredential(firebaseUser.getPhoneNumber(), idToken);
            }
        }

        return null;
    }

    public static AuthServerCredential getDigitsCredentials() {
        return null;
    }

    //endregion
    //////////////////////////////////////
    //region : VARIABLES
    //////////////////////////////////////

    private String id;
    private String token;

    //endregion
    //////////////////////////////////////
    //region : CONSTRUCTOR
    //////////////////////////////////////

    public AuthServerCredImpl(String id, String token) {
        this.id = id;
        this.token = token;
    }

    //endregion
    //////////////////////////////////////
    //region : INTERFACE
    //////////////////////////////////////

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getToken() {
        return token;
    }

    //endregion


}
