/*
 * Mobile credential that holds a phone number as id and a token. It sends them as phone_number and
 * credentials_authorization, with login_method set to the "DIGITS" alias.
 */
package com.telvono.parkeasy_android.authentication.authentication_server;

import com.telvono.parkeasy_android.authentication.LoginMethod;
import com.telvono.parkeasy_android.utils.Param;

import java.util.ArrayList;
import java.util.List;

public class DigitsAuthServerCredential extends AuthServerCredImpl {

    //////////////////////////////////////
    //region : CONSTRUCTOR
    //////////////////////////////////////

    public DigitsAuthServerCredential(String id, String token) {
        super(id, token);
    }

    //endregion
    //////////////////////////////////////
    //region : INTERFACE
    //////////////////////////////////////

    @Override
    public List<Param> parameterize() {

        List<Param> paramList = new ArrayList<>();
        paramList.add(new Param("login_method", "DIGITS"));
        paramList.add(new Param("phone_number", getId()));
        paramList.add(new Param("credentials_authorization", getToken()));
        return paramList;
    }

    /**
     * Reports MOBILE as provider although the login_method it sends is "DIGITS", which
     * LoginMethod.valueOf maps back to MOBILE.
     */
    @Override
    public @LoginMethod.Type String getProvider() {
        return LoginMethod.MOBILE;
    }

    //endregion
}
