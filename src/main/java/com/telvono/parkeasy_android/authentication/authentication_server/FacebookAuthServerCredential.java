/*
 * Facebook credential that wraps the Facebook user id and access token. It converts them into the
 * request parameters login_method, facebook_user_id and facebook_token.
 */
package com.telvono.parkeasy_android.authentication.authentication_server;

import com.telvono.parkeasy_android.authentication.LoginMethod;
import com.telvono.parkeasy_android.utils.Param;

import java.util.ArrayList;
import java.util.List;

public class FacebookAuthServerCredential extends AuthServerCredImpl {

    //////////////////////////////////////
    //region : CONSTRUCTOR
    //////////////////////////////////////

    public FacebookAuthServerCredential(String id, String token) {
        super(id, token);
    }

    //endregion
    //////////////////////////////////////
    //region : INTERFACE
    //////////////////////////////////////

    @Override
    public List<Param> parameterize() {

        // Builds a new list on each call in a fixed order. login_method carries "FACEBOOK", the
        // same string getProvider returns.
        List<Param> paramList = new ArrayList<>();
        paramList.add(new Param("login_method", LoginMethod.FACEBOOK));
        paramList.add(new Param("facebook_user_id", getId()));
        paramList.add(new Param("facebook_token", getToken()));
        return paramList;
    }

    @Override
    public @LoginMethod.Type String getProvider() {
        return LoginMethod.FACEBOOK;
    }

    //endregion
}
