package com.telvono.parkeasy_android.authentication;

import com.telvono.parkeasy_android.generic_class_interface.Result;

/**
 * Listener notified when the user's authentication state changes.
 */
public interface AuthenticationChangeListener {
    /**
     * Callback to inform a listener that there's a change within the authentication result
     * @param result contains the new AuthSession data if you are currently logged in
     */
    void onAuthChange(Result<AuthSession> result);
}
