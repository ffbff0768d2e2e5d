package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginResult: marks a successful login; the signed-in token is
 * AccessToken.getCurrentAccessToken().
 */
public class LoginResult {

    LoginResult() {
    }
}
