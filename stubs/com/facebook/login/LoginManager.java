package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be reached here). Like the
 * SDK, a login hands its outcome to the activity's onActivityResult with LOGIN_REQUEST_CODE, and
 * the CallbackManager it is passed on to calls the registered FacebookCallback. A login succeeds
 * with the stand-in user of FacebookSdk, unless a test set nextLogin to CANCEL or ERROR.
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    public enum Outcome { SUCCESS, CANCEL, ERROR }

    /** The outcome of the next login; tests set CANCEL or ERROR. Each login puts it back to SUCCESS. */
    public static volatile Outcome nextLogin = Outcome.SUCCESS;

    private static final String EXTRA_ERROR = "com.facebook.login.error";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else {
                AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), FacebookSdk.STAND_IN_USER_ID));
                callback.onSuccess(new LoginResult());
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Outcome outcome = nextLogin;
        nextLogin = Outcome.SUCCESS;
        Intent data = new Intent();
        if (outcome == Outcome.ERROR) {
            data.putExtra(EXTRA_ERROR, "Facebook login failed.");
        }
        int resultCode = outcome == Outcome.CANCEL ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
