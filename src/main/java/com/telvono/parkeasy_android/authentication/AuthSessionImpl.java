/*
 * Holds one user session as plain fields and builds it from the server's sign-in JSON reply.
 * createSession requires the ids, tokens and user details, and falls back to defaults for the
 * optional credit, car and call-permission fields. AuthManagerImpl also rebuilds instances from
 * stored preferences. An instance can be passed between Android components as a Parcel that
 * carries the four id and token strings.
 */
package com.telvono.parkeasy_android.authentication;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Car;
import com.telvono.parkeasy_android.entities.Profile;
import com.telvono.parkeasy_android.utils.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSessionImpl implements AuthSession {
    private static final String TAG = "AuthSessionImpl";

    private String uuid;
    private String sessionId;
    private String sessionToken;
    private String jwtToken;
    private boolean cellularCallPermission;
    private boolean isFreeCreditsGranted;
    private String freeCreditsAmount;
    private String refereeCreditsAmount;
    private Profile profile;

    /**
     * Used by createSession and by AuthManagerImpl when loading from preferences; values are kept
     * exactly as given, nulls included.
     */
    protected AuthSessionImpl(String uuid, String sessionId, String sessionToken, String jwtToken, Profile profile, boolean cellularCallPermission, boolean isFreeCreditsGranted, String freeCreditsAmount, String refereeCreditsAmount) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.profile = profile;
        this.jwtToken = jwtToken;
        this.cellularCallPermission = cellularCallPermission;
        this.isFreeCreditsGranted = isFreeCreditsGranted;
        this.freeCreditsAmount = freeCreditsAmount;
        this.refereeCreditsAmount = refereeCreditsAmount;
    }

    /**
     * Throws JSONException when the text is not JSON, or lacks ParkeasyUserId, SessionId,
     * SessionToken, CustomToken, UserName, Email or PhoneNumber; AuthManagerImpl turns that into a
     * failed sign-in.
     */
    public static AuthSessionImpl createSession(String jsonResponse) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonResponse);

        String uuid = jsonObject.getString("ParkeasyUserId");
        String sessionId = jsonObject.getString("SessionId");
        String sessionToken = jsonObject.getString("SessionToken");
        String jwtToken = jsonObject.getString("CustomToken");

        boolean isFreeCreditsGranted;
        String freeCreditsAmount, refereeCreditsAmount;
        // The three credit fields are all-or-nothing: if any one key is missing, all three fall
        // back to false and null, even those already read.
        try{
            isFreeCreditsGranted = Regex.stringToBoolean(jsonObject.getString("IsFreeCreditsGranted"));
            freeCreditsAmount = jsonObject.getString("FreeCreditsAmount");
            refereeCreditsAmount = jsonObject.getString("RefereeCreditsAmount");
        } catch (JSONException je) {
            isFreeCreditsGranted = false;
            freeCreditsAmount = null;
            refereeCreditsAmount = null;
        }



        Car car = null;
        // If user has no car info
        try{
            String carPlate, carMake, carModel, carColor;
            //TODO: confirm if JSONException will be thrown when user's car info is null or "null"
            carPlate = jsonObject.getString("CarPlateNo");
            carMake = jsonObject.getString("CarMade");
            carModel = jsonObject.getString("CarModel");
            carColor = jsonObject.getString("CarColor");
            if(!carPlate.equals("null") && !carMake.equals("null") && !carModel.equals("null") && !carColor.equals("null")){
                car = new Car(carPlate);
                car.setMake(carMake);
                car.setModel(carModel);
                car.setColor(carColor);
            } else
                Log.d("AuthSession", "car is null ");
        } catch (JSONException je){}

        String name = jsonObject.getString("UserName");
        String email = jsonObject.getString("Email");
        String phoneNumber = jsonObject.getString("PhoneNumber");
        Profile profile = new Profile(name, email, phoneNumber, car);

        // Defaults to true when the reply has no GsmPermission key, matching the default used when
        // loading from preferences.
        boolean cellularCallPermission = true;
        try {
            cellularCallPermission = Regex.stringToBoolean(jsonObject.getString("GsmPermission"));
        } catch (JSONException jsonE2) {
            Log.d(TAG, "old servlet, not returning gsm call permission, default true");
        }

        return new AuthSessionImpl(uuid, sessionId, sessionToken, jwtToken, profile, cellularCallPermission, isFreeCreditsGranted, freeCreditsAmount, refereeCreditsAmount);
    }

    /**
     * Goes through the shared AuthManagerImpl instance, so after logout this returns null unless a
     * UUID is stored again.
     */
    public static AuthSession getCurrentAuthSession(Context context) {
        return AuthManagerImpl.getInstance(context).getAuthSession();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public String getJwtToken() {
        return jwtToken;
    }

    @Override
    public boolean getCellularCallPermission() {
        return cellularCallPermission;
    }

    @Override
    public boolean getIsFreeCreditsGranted() {
        return isFreeCreditsGranted;
    }

    @Override
    public String getFreeCreditsAmount() {
        return freeCreditsAmount;
    }

    @Override
    public String getRefereeCreditsAmount() {
        return refereeCreditsAmount;
    }

    @Override
    public void setProfile(Profile newProfile){
        this.profile = newProfile;
    }

    @Override
    public void setJwtToken(String jwtToken){
        this.jwtToken = jwtToken;
    }

    @Override
    public void setCellularCallPermission(boolean cellularCallPermission) {
        this.cellularCallPermission = cellularCallPermission;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    /**
     * Recreates sessions from parcels through the Parcel constructor below.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<AuthSessionImpl>() {
        @Override
        public AuthSessionImpl createFromParcel(Parcel parcel) {
            return new AuthSessionImpl(parcel);
        }

        @Override
        public AuthSessionImpl[] newArray(int size) {
            return new AuthSessionImpl[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only uuid, sessionId, sessionToken and jwtToken are written, in this order. A session
        // read back has a null profile, both flags false and null credit amounts.
        dest.writeStringArray(new String[] {
            uuid,
            sessionId,
            sessionToken,
            jwtToken
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AuthSessionImpl(Parcel parcel) {
        // must match the four strings written in writeToParcel
        String[] dest = new String[4];

        parcel.readStringArray(dest);

        uuid = dest[0];
        sessionId = dest[1];
        sessionToken = dest[2];
        jwtToken = dest[3];
    }
}
