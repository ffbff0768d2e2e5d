package com.telvono.parkeasy_android.authentication.authentication_server;

import com.telvono.parkeasy_android.authentication.LoginMethod;
import com.telvono.parkeasy_android.utils.Param;

import java.util.List;

/**
 * Credential sent to the authentication server. getProvider returns one of the LoginMethod.Type
 * values.
 */
public interface AuthServerCredential {

    //////////////////////////////////////
    //region : INTERFACE
    //////////////////////////////////////

    /**
     * @return List of Param under standard param key
     */
    public List<Param> parameterize();
    public String getId();
    public String getToken();
    public @LoginMethod.Type String getProvider();

    //endregion

}
