/*
 * Describes a stored login: server ids and tokens, call and free-credit flags, credit amounts and
 * the user's profile. It is Parcelable, and only the profile, JWT token and call permission can be
 * changed.
 */
package com.telvono.parkeasy_android.authentication;

import android.os.Parcelable;

import com.telvono.parkeasy_android.entities.Profile;

public interface AuthSession extends Parcelable {

    String getUuid();

    String getSessionId();

    String getSessionToken();

    String getJwtToken();

    boolean getCellularCallPermission();

    boolean getIsFreeCreditsGranted();

    String getFreeCreditsAmount();

    String getRefereeCreditsAmount();

    Profile getProfile();

    void setProfile(Profile newProfile);

    void setJwtToken(String jwtToken);

    void setCellularCallPermission(boolean cellularCallPermission);
}
