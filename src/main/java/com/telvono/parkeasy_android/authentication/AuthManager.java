package com.telvono.parkeasy_android.authentication;

import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.entities.Car;
import com.telvono.parkeasy_android.utils.Param;

/**
 * Entry point for the user's session: reading and storing it, signing in or up, logging out, and
 * telling listeners when the login state changes.
 */
public interface AuthManager {

    AuthSession getAuthSession();

    @Deprecated
    void storeAuthSessionData(String jwtToken);

    @Deprecated
    void storeAuthSessionData(Car newCarInfo);

    /**
     * The single-field overloads change the current session and then store all of it again.
     */
    void storeAuthSessionData(boolean cellularCallPermission);

    void storeAuthSessionData(AuthSession authSession);

    void signIn(AuthServerCredential authServerCredential, AuthManagerImpl.SessionCallback sessionCallback);

    /**
     * sign up
     * @param loginMedium name of login medium such as phone, facebook or mEmail
     * @param sessionCallback call back interface
     * @param params other parameters that need to be passed such as Name email etc
     */
    void signUp(String loginMedium, AuthManagerImpl.SessionCallback sessionCallback, Param... params);

    boolean isLoggedIn();

    void logout();

    /**
     * Add a listener to do some operations once the user's authentication is changed
     * @param listener listener listening to the change of authentication
     */
    void addAuthChangeListener(AuthenticationChangeListener listener);

    /**
     * Remove a listener added with addAuthChangeListener, once its screen is destroyed
     * @param listener listener to stop telling of authentication changes
     */
    void removeAuthChangeListener(AuthenticationChangeListener listener);
}
