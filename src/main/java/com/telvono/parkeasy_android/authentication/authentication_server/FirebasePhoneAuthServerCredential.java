/*
 * Phone credential holding the verified phone number as id and a Firebase ID token. It sends them
 * as phone_number and id_token, with login_method set to the MOBILE value "FIREBASE".
 */
package com.telvono.parkeasy_android.authentication.authentication_server;

import com.telvono.parkeasy_android.authentication.LoginMethod;
import com.telvono.parkeasy_android.utils.Param;

import java.util.ArrayList;
import java.util.List;

public class FirebasePhoneAuthServerCredential extends AuthServerCredImpl {

    //////////////////////////////////////
    //region : CONSTRUCTOR
    //////////////////////////////////////

    public FirebasePhoneAuthServerCredential(String id, String token) {
        super(id, token);
    }

    //endregion
    //////////////////////////////////////
    //region : INTERFACE
    //////////////////////////////////////

    @Override
    public List<Param> parameterize() {

        // Builds a new list per call in the order login_method, phone_number, id_token. Its
        // login_method value matches the MOBILE constant getProvider reports.
        List<Param> paramList = new ArrayList<>();
        paramList.add(new Param("login_method", LoginMethod.MOBILE));
        paramList.add(new Param("phone_number", getId()));
        paramList.add(new Param("id_token", getToken()));
        return paramList;
    }

    @Override
    public @LoginMethod.Type String getProvider() {
        return LoginMethod.MOBILE;
    }

    //endregion
}
