package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookSdk. The stand-in needs no set-up, so it is always
 * initialized. It also names the one user that the stand-in's Facebook login signs in.
 */
public final class FacebookSdk {

    public static final String STAND_IN_USER_ID = "100000000000001";
    public static final String STAND_IN_USER_NAME = "Facebook User";
    public static final String STAND_IN_USER_EMAIL = "facebook.user@example.com";

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }
}
