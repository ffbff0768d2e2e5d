/*
 * Keeps the signed-in user's session both in memory and in a private SharedPreferences file, calls
 * the sign-in, sign-up and sign-out endpoints, and tells registered listeners when the login state
 * changes. getInstance creates one shared instance, and the constructor loads the stored session
 * straight away. signIn and signUp build POST parameters from credentials and hand them to
 * requestSessionData. Its reply either reports a new user through the callback, or becomes an
 * AuthSession that is stored, passed back and broadcast. isLoggedIn reads only the stored UUID, so
 * the preference file, not the in-memory field, decides the login state; logout clears both.
 */
package com.telvono.parkeasy_android.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredImpl;
import com.telvono.parkeasy_android.authentication.authentication_server.AuthServerCredential;
import com.telvono.parkeasy_android.entities.Car;
import com.telvono.parkeasy_android.entities.Profile;
import com.telvono.parkeasy_android.enums.Url;
import com.telvono.parkeasy_android.event_report.ErrorCode;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;
import com.telvono.parkeasy_android.utils.Param;
import com.telvono.parkeasy_android.utils.Regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManagerImpl implements AuthManager {

    private static final String TAG = "AuthManager";

    /**
     * Name of the preferences file that holds every key below; load, store, clear and isLoggedIn
     * each open it in private mode.
     */
    public static final String SESSION_PREF_NAME = "login_method";

    /**
     * Prefix for every key. Each key is this text with a number appended as a string, so KEY_UUID
     * is "session_key_v4.0.20" and KEY_PHONE_NUMBER is "session_key_v4.0.210". Changing the prefix
     * makes existing stored sessions unreadable, and isLoggedIn then returns false.
     */
    private static final String
            SESSION_PREF_KEY = "session_key_v4.0.2";
    /**
     * The key that store the UUID string in {@link #SESSION_PREF_NAME} file
     */
    private static final String
            KEY_UUID = SESSION_PREF_KEY + 0;
    /**
     * The key that store the session id in {@link #SESSION_PREF_NAME} file
     */
    private static final String
            KEY_SESSION_ID = SESSION_PREF_KEY + 1;
    /**
     * The key that store the session token in {@link #SESSION_PREF_NAME} file
     */
    private static final String
            KEY_SESSION_TOKEN = SESSION_PREF_KEY + 2;
    /**
     * Key that is only cleared, never written or read
     */
    private static final String
            KEY_LOGIN_METHOD = SESSION_PREF_KEY + 3;

    /**
     * The numbers only have to give distinct strings. They do, even where one looks like the start
     * of another: session id ends "21" and phone number ends "210", which differ in length.
     */
    private static final String
            KEY_NAME = SESSION_PREF_KEY + 4;
    private static final String
            KEY_EMAIL = SESSION_PREF_KEY + 5;
    private static final String
            KEY_CAR_PLATE = SESSION_PREF_KEY + 6;
    private static final String
            KEY_CAR_MAKE = SESSION_PREF_KEY + 7;
    private static final String
            KEY_CAR_MODEL = SESSION_PREF_KEY + 8;
    private static final String
            KEY_CAR_COLOR = SESSION_PREF_KEY + 9;
    private static final String
            KEY_PHONE_NUMBER = SESSION_PREF_KEY + 10;
    private static final String
            KEY_JWT_TOKEN = SESSION_PREF_KEY + 11;
    /**
     * Both boolean keys read back as true when absent, and clearAuthSessionData writes true
     * instead of removing them, so a fresh or logged-out state grants both.
     */
    private static final String
            KEY_CELL_PHONE_CALL_PERMISSION = SESSION_PREF_KEY + 12;
    private static final String
            KEY_FREE_CREDITS_PERMISSION = SESSION_PREF_KEY + 13;
    /**
     * Credit amounts are kept as the strings the server sent and are never parsed here.
     */
    private static final String
            KEY_FREE_CREDITS_AMOUNT = SESSION_PREF_KEY + 14;
    private static final String
            KEY_REFEREE_CREDITS_AMOUNT = SESSION_PREF_KEY + 15;

    /**
     * Lazily created shared instance; the constructor is private, so getInstance is the only way
     * to obtain it.
     */
    private static AuthManagerImpl singleton = null;
    /**
     * Holds a session object from construction on, even when nobody is logged in. Only logout sets
     * it to null, and getAuthSession reloads it while the stored UUID exists.
     */
    private AuthSession authSession;
    /**
     * Replaced by each getInstance call, so preference access and analytics tracking use the most
     * recent context passed in.
     */
    private Context context;

    /**
     * Listeners in the order they were added; null until the first addAuthChangeListener.
     */
    private List<AuthenticationChangeListener> _authenticationListener;
    /**
     * Parameters gathered during the current signIn: Facebook graph fields, or the Firebase phone
     * number. They are passed to SessionCallback.newUser when the server reports a new user, and
     * reset at the start of every signIn.
     */
    List<Param> returnParameters;


    /**
     * Loading here means authSession is never null right after construction; with nothing stored,
     * every string in it is null.
     */
    private AuthManagerImpl(Context context) {
        this.context = context;
        loadAuthSessionData();
    }

    /**
     * Creation is double-checked under the class lock. The context from the first call is the one
     * used to load the stored session.
     */
    public static AuthManager getInstance(Context context) {
        if (singleton == null) {
            synchronized (AuthManagerImpl.class) {
                if (singleton == null) singleton = new AuthManagerImpl(context);
            }
        }
        singleton.context = context;
        return singleton;
    }

    /**
     * Return the auth session stored in this class.
     * You can get the profile and car info form the auth session as well.
     * @return auth session stored in this class.
     */
    @Override
    public AuthSession getAuthSession() {
        // The field is null only after logout. It is reloaded only when a stored UUID is present;
        // otherwise null is returned.
        if (authSession == null && isLoggedIn()) {
            loadAuthSessionData();
        }
        return authSession;
    }

    /**
     * Rebuilds authSession from the preference file, with missing strings as null and missing
     * booleans as true. A Car is made only when a plate is stored. Make, model and colour are then
     * set one by one, and the literal text "null" counts as absent, so plate "AB123" with make
     * "null" gives a car with only a plate. A Profile is always built, even with every field null.
     */
    private void loadAuthSessionData() {
        SharedPreferences pref = context
                .getSharedPreferences(SESSION_PREF_NAME, Context.MODE_PRIVATE);

        String uuid, sessionId, sessionToken, name, email, carPlate, carMake, carModel, carColor, phoneNumber, jwtToken;
        boolean cellularCallPermission, isFreeCreditsGranted;
        String freeCreditsAmount, refereeCreditsAmount;

        uuid = pref.getString(KEY_UUID, null);
        sessionId = pref.getString(KEY_SESSION_ID, null);
        sessionToken = pref.getString(KEY_SESSION_TOKEN, null);
        name = pref.getString(KEY_NAME, null);
        email = pref.getString(KEY_EMAIL, null);
        carPlate = pref.getString(KEY_CAR_PLATE, null);
        carMake = pref.getString(KEY_CAR_MAKE, null);
        carModel = pref.getString(KEY_CAR_MODEL, null);
        carColor = pref.getString(KEY_CAR_COLOR, null);
        phoneNumber = pref.getString(KEY_PHONE_NUMBER, null);
        jwtToken = pref.getString(KEY_JWT_TOKEN, null);
        cellularCallPermission = pref.getBoolean(KEY_CELL_PHONE_CALL_PERMISSION, true);
        isFreeCreditsGranted = pref.getBoolean(KEY_FREE_CREDITS_PERMISSION, true);
        freeCreditsAmount = pref.getString(KEY_FREE_CREDITS_AMOUNT, null);
        refereeCreditsAmount = pref.getString(KEY_REFEREE_CREDITS_AMOUNT,null);

        Car car = null;
        if(carPlate != null) {
            car = new Car(carPlate);
            if(carMake != null && !carMake.equals("null")){
                car.setMake(carMake);
            }
            if(carModel != null && !carModel.equals("null")){
                car.setModel(carModel);
            }
            if(carColor != null && !carColor.equals("null")){
                car.setColor(carColor);
            }
        }
        Profile profile = new Profile(name, email, phoneNumber, car);
        authSession = new AuthSessionImpl(uuid, sessionId, sessionToken, jwtToken, profile, cellularCallPermission, isFreeCreditsGranted, freeCreditsAmount, refereeCreditsAmount);
    }

    /**
     * Changes only the JWT on the current in-memory session, then rewrites every key through the
     * AuthSession overload. It needs authSession to be non-null, which holds until logout.
     */
    @Override
    public void storeAuthSessionData(String jwtToken){
        authSession.setJwtToken(jwtToken);
        storeAuthSessionData(authSession);
    }

    @Override
    public void storeAuthSessionData(Car newCarInfo){
        Profile profile = authSession.getProfile();
        profile.setCar(newCarInfo);
        authSession.setProfile(profile);
        storeAuthSessionData(authSession);
    }

    @Override
    public void storeAuthSessionData(boolean cellularCallPermission){
        authSession.setCellularCallPermission(cellularCallPermission);
        storeAuthSessionData(authSession);
    }

    @Override
    public void storeAuthSessionData(AuthSession authSession) {
        this.authSession = authSession;
        SharedPreferences pref = context.getSharedPreferences(SESSION_PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_UUID, authSession.getUuid());
        editor.putString(KEY_SESSION_ID, authSession.getSessionId());
        editor.putString(KEY_SESSION_TOKEN, authSession.getSessionToken());
        editor.putString(KEY_NAME, authSession.getProfile().getName());
        editor.putString(KEY_EMAIL, authSession.getProfile().getEmail());
        editor.putString(KEY_PHONE_NUMBER, authSession.getProfile().getPhoneNumber());
        editor.putString(KEY_JWT_TOKEN, authSession.getJwtToken());
        editor.putBoolean(KEY_CELL_PHONE_CALL_PERMISSION, authSession.getCellularCallPermission());
        editor.putBoolean(KEY_FREE_CREDITS_PERMISSION, authSession.getIsFreeCreditsGranted());
        editor.putString(KEY_FREE_CREDITS_AMOUNT, authSession.getFreeCreditsAmount());
        editor.putString(KEY_REFEREE_CREDITS_AMOUNT,authSession.getRefereeCreditsAmount());

        if (authSession.getProfile().getCar() != null) {
            editor.putString(KEY_CAR_PLATE, authSession.getProfile().getCar().getCarPlateNumber());
            editor.putString(KEY_CAR_MAKE, authSession.getProfile().getCar().getMake());
            editor.putString(KEY_CAR_MODEL, authSession.getProfile().getCar().getModel());
            editor.putString(KEY_CAR_COLOR, authSession.getProfile().getCar().getColor());
        } else {
            Log.d(TAG, "store car info in share pref as NULL");
            editor.putString(KEY_CAR_PLATE, null);
            editor.putString(KEY_CAR_MAKE, null);
            editor.putString(KEY_CAR_MODEL, null);
            editor.putString(KEY_CAR_COLOR, null);
        }

        editor.commit();
    }

    /**
     * Resets every key, including KEY_LOGIN_METHOD, so isLoggedIn turns false. The two permission
     * flags go back to true to match the load defaults.
     */
    private void clearAuthSessionData() {
        SharedPreferences pref = context.getSharedPreferences(SESSION_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_UUID, null);
        editor.putString(KEY_SESSION_ID, null);
        editor.putString(KEY_SESSION_TOKEN, null);
        editor.putString(KEY_LOGIN_METHOD, null);
        editor.putString(KEY_NAME, null);
        editor.putString(KEY_EMAIL, null);
        editor.putString(KEY_CAR_PLATE, null);
        editor.putString(KEY_CAR_MAKE, null);
        editor.putString(KEY_CAR_MODEL, null);
        editor.putString(KEY_CAR_COLOR, null);
        editor.putString(KEY_PHONE_NUMBER, null);
        editor.putString(KEY_JWT_TOKEN, null);
        editor.putBoolean(KEY_CELL_PHONE_CALL_PERMISSION, true);
        editor.putBoolean(KEY_FREE_CREDITS_PERMISSION, true);
        editor.putString(KEY_FREE_CREDITS_AMOUNT, null);
        editor.putString(KEY_REFEREE_CREDITS_AMOUNT,null);

        editor.commit();
    }

    /**
     * Send the request to create a session for user.
     * @param url url interested in
     * @param loginMethod login method, such as FACEBOOK or FIREBASE
     * @param sessionCallback call Back interface.
     * @param params request params that need to be passed
     */
    private void requestSessionData(Url url, String loginMethod, final SessionCallback sessionCallback, Param... params) {
        // Sends a POST to the given endpoint, with each param added unencoded in array order. The
        // reply must be JSON containing "IsNewUser"; otherwise a JSONException ends in fail with
        // the JSON_EXCEPTION code. loginMethod is used only to pass back to newUser.
        ParkeasyHttpHandler requester = new ParkeasyHttpHandler(
                url,
                new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String result) {
                        try {
                            JSONObject res = new JSONObject(result);
                            // A new user gets no session. newUser receives the login method and
                            // the parameters gathered by signIn instead.
                            if (Regex.stringToBoolean(res.getString("IsNewUser"))) {
                                //if it is a new user
                                sessionCallback.newUser(loginMethod, returnParameters.toArray(new Param[returnParameters.size()]));
                            } else {
                                // The session is stored before successSignIn and the listeners
                                // run, so any of them calling isLoggedIn or getAuthSession already
                                // sees it.
                                authSession = AuthSessionImpl.createSession(result);
                                storeAuthSessionData(authSession);
                                sessionCallback.successSignIn(authSession);
                                fireAuthChangeListener(true);
                            }


                        } catch (JSONException e) {
                            Result.Error error = new Result.Error(
                                    "Unexpected Error",
                                    ErrorCode.ErrorCause.JSON_EXCEPTION.getCode()
                            );
                            sessionCallback.fail(error);
                        }
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {
                        // Request errors are passed to the caller unchanged.
                        sessionCallback.fail(error);
                    }
                }
        );

        requester.requestMethod(HttpRequestHandler.HttpMethod.POST);

        for (Param param : params) requester.putUnencodedParameter(param.getKey(), param.getValue());

        requester.makeRequest();
    }

    /**
     * Sign in with a specific credential provider.
     * @param authServerCredential predefined authentication server credential
     * @param sessionCallback call Back interface.
     */
    @Override
    public void signIn(AuthServerCredential authServerCredential, final SessionCallback sessionCallback) {

        // A null credential fails at once, without touching returnParameters or the network.
        if (authServerCredential == null) {
            sessionCallback.fail(new Result.Error("Unexpected Error", "Invalid credential"));
            return;
        }

        returnParameters = new ArrayList<>();

        final List<Param>
              postParams = new ArrayList<>();

        // Starts with the credential's own parameters; the provider branches below add more before
        // the request goes out.
        postParams.addAll(authServerCredential.parameterize());

        switch (authServerCredential.getProvider()) {
            case "FACEBOOK":
              // Runs when the Graph call finishes. Every top-level field of the raw reply is added
              // to the POST params and to returnParameters, and is sent to MixPanel; for
              // {"id":"7","name":"Ann"} two Params are appended. The sign-in request sits in
              // finally, so it is still sent when the reply is null or not JSON, carrying only the
              // credential parameters.
              GraphRequest.Callback handleGraphResponse = new GraphRequest.Callback() {
                  @Override
                  public void onCompleted(GraphResponse response) {
                      String rawResponse = response.getRawResponse();
                      try {
                          JSONObject jsonObject = new JSONObject(rawResponse);
                          Iterator<String> keys = jsonObject.keys();
                          while (keys.hasNext()) {
                              String key = keys.next();
                              try {
                                  // A field that can't be read as a string is skipped, and the
                                  // remaining fields are still processed.
                                  String value = jsonObject.getString(key);
                                  postParams.add(new Param(key, value));
                                  returnParameters.add(new Param(key, value));
                                  MixPanel.alias(key, value);
                                  MixPanel.addParameter(key, value);
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                          }
                      } catch (Exception e) {
                          e.printStackTrace();
                      } finally {
                          MixPanel.addFacebookUid();
                          MixPanel.track(context, MixPanel.BasicEventName.VERIFY_FACEBOOK_SESSION);
                          requestSessionData(
                                  Url.SIGN_IN,
                                  authServerCredential.getProvider(),
                                  sessionCallback,
                                  postParams.toArray(new Param[postParams.size()])
                          );
                      }
                  }
              };

                // Asks the Graph API, with the current Facebook access token, for the user's id,
                // name and email. The call is asynchronous, so signIn returns before the sign-in
                // request is sent.
                Bundle fbUserDataRequestPram = new Bundle();
            fbUserDataRequestPram.putString("fields", "id,name,email");
                /* make the API call */
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    AccessToken.getCurrentAccessToken().getUserId(),
                    fbUserDataRequestPram,
                    HttpMethod.GET,
                    handleGraphResponse
            ).executeAsync();
            break;
            case "FIREBASE": {
                // The credential id is kept as "phone" so it reaches newUser if the server reports
                // a new user.
                returnParameters.add(new Param("phone", authServerCredential.getId()));

                MixPanel.addPhoneNumber();
                MixPanel.track(context, MixPanel.BasicEventName.VERIFY_DIGITS_SESSION);

                // Adds the credential parameters a second time, so the list repeats them whenever
                // parameterize returns the same entries. The loop below keeps only the first Param
                // for each key, in the original order: keys [a, b, a, b] become [a, b].
                postParams.addAll(authServerCredential.parameterize());

                //check to avoid sending duplicated params
                List<Param> tempPostParamList = new ArrayList<>(); //temporary list to keep the checked params
                List<Param> finalPostParamList; //final param list for checking

                // The first Param always goes in; each later one is compared by key with every
                // Param kept so far.
                for (int i = 0; i < postParams.size(); i++){
                    if (tempPostParamList.size() > 0){
                        boolean isDuplicated = false;
                        for (int j = 0; j < tempPostParamList.size(); j++){
                            if (tempPostParamList.get(j).getKey().equals(postParams.get(i).getKey()))
                                isDuplicated = true;
                        }
                        if (!isDuplicated){
                            tempPostParamList.add(postParams.get(i));
                        }
                    }
                    else {
                        tempPostParamList.add(postParams.get(i));
                    }
                }

                finalPostParamList = tempPostParamList;

                requestSessionData(
                        Url.SIGN_IN,
                        authServerCredential.getProvider(), //FIREBASE
                        sessionCallback,
                        (finalPostParamList.toArray(new Param[finalPostParamList.size()]))
                );
                break;
            }


            // Any other provider sends nothing, and no SessionCallback method is called.
            default:
                break;
        }
    }

    @Override
    public void signUp(String loginMethod, SessionCallback sessionCallback, Param... params){
        // Every sign-up needs a verified mobile credential, whatever the login method; without one
        // it fails with DIGIT_NOT_LOGGED_IN before any request.
        AuthServerCredential authServerCredential = AuthServerCredImpl.getMobileAuthCredential();
        if(authServerCredential == null){
            sessionCallback.fail(new Result.Error("Phone number not verified", ErrorCode.ErrorCause.DIGIT_NOT_LOGGED_IN.getCode()));
            return;
        }
        List<Param> requestParamList;
        switch (loginMethod){
            case "FIREBASE": {
                requestParamList = new ArrayList<>();
                // Mobile credential params come first and the caller's params follow; unlike
                // signIn, duplicate keys are not removed.
                requestParamList.addAll(authServerCredential.parameterize());

                MixPanel.addPhoneNumber();
                MixPanel.track(context, MixPanel.BasicEventName.SIGN_UP_WITH_DIGITS);

                for (Param param : params) {
                    requestParamList.add(param);
                }

                requestSessionData(
                        Url.SIGN_UP,
                        loginMethod,
                        sessionCallback,
                        requestParamList.toArray(new Param[requestParamList.size()])
                );
                break;
            }
            case "FACEBOOK": {
                // Sends the Facebook credential's params first, then the mobile ones, then the
                // caller's. A missing Facebook credential fails with FACEBOOK_NOT_LOGGED_IN.
                AuthServerCredential facebookCredential = AuthServerCredImpl.getFacebookCredentials();

                if (facebookCredential != null) {
                    MixPanel.addFacebookUid();
                    MixPanel.track(context, MixPanel.BasicEventName.SIGN_UP_WITH_FACEBOOK);

                    requestParamList = new ArrayList<>();
                    requestParamList.addAll(facebookCredential.parameterize());
                    requestParamList.addAll(authServerCredential.parameterize());

                    for (Param param : params) {
                        requestParamList.add(param);
                    }

                    requestSessionData(
                            Url.SIGN_UP,
                            loginMethod,
                            sessionCallback,
                            requestParamList.toArray(new Param[requestParamList.size()])
                    );
                } else sessionCallback.fail(new Result.Error("Invalid Facebook Session", ErrorCode.ErrorCause.FACEBOOK_NOT_LOGGED_IN.getCode()));
                break;
            }
            // Any other method fails with the WTF code, and the event is also tracked in MixPanel.
            default: {
                sessionCallback.fail(new Result.Error("Unexpected error", ErrorCode.ErrorCause.WTF.getCode()));
                MixPanel.addParameter("Cause", ErrorCode.ErrorCause.WTF.getCode());
                MixPanel.addParameter("Event", ErrorCode.ErrorCause.WTF.getMessage());
                MixPanel.track(context, MixPanel.BasicEventName.WTF);
                break;
            }
        }
    }


    /**
     * Check whether the user is logged in or not.
     * @return true if user is logged in.
     */
    @Override
    public boolean isLoggedIn() {
        // Login state comes only from the stored UUID. It is true right after storeAuthSessionData
        // and false after clearAuthSessionData, whatever the in-memory session holds.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SESSION_PREF_NAME, Context.MODE_PRIVATE);

        String value = sharedPreferences.getString(KEY_UUID, null);

        if (value == null)  {
            Log.d("authManager", "isLoggedIn: false");
            return false;
        } else {
            Log.d("authManager", "isLoggedIn: value: " + value);
            return true;
        }
    }

    @Override
    public void logout() {
        // Listeners are told first, while the stored and in-memory sessions are still in place.
        fireAuthChangeListener(false);

        // When authSession is null, as logout itself leaves it, nothing else happens, including
        // the Facebook and Firebase sign-outs.
        if(authSession != null) {
            if (FacebookSdk.isInitialized()) {
                LoginManager.getInstance().logOut();
            }

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                FirebaseAuth.getInstance().signOut();
            }

            // Local data is cleared before the server call, so the app is logged out whatever the
            // request returns. authSession still holds the ids the request needs.
            clearAuthSessionData();

            // The sign-out request is sent only when all three ids are present, and its reply,
            // success or failure, is ignored.
            if(authSession.getUuid() != null && authSession.getSessionId() != null && authSession.getSessionToken() != null){
                ParkeasyHttpHandler parkeasyHttpHandler =
                        new ParkeasyHttpHandler(
                                Url.SIGN_OUT,
                                new ParkeasyHttpHandler.ParkeasyRestResponse() {
                                    @Override
                                    public void onRequestSuccess(String result) { }

                                    @Override
                                    public void onRequestFail(Result.Error error) { }
                                }
                        );

                parkeasyHttpHandler.putAuthSession(authSession);
                parkeasyHttpHandler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
            }
            authSession = null;
        }

    }

    @Override
    public void addAuthChangeListener(AuthenticationChangeListener listener) {
        // The list is created on first use. A new listener is told the current state straight
        // away. The same listener can be added twice; removeAuthChangeListener takes it out.
        if(_authenticationListener == null) _authenticationListener = new ArrayList<>();
        _authenticationListener.add(listener);
        listener.onAuthChange(isLoggedIn() ? new Result<>(true, authSession) : new Result<AuthSession>(new Result.Error("Logged out")));
    }

    @Override
    public void removeAuthChangeListener(AuthenticationChangeListener listener) {
        // Removes one occurrence of the listener; nothing happens if no listener was ever added.
        if(_authenticationListener != null) _authenticationListener.remove(listener);
    }

    /**
     * All listeners share one Result and are called in the order they were added. On login the
     * Result carries authSession; on logout it carries a "Logged out" error.
     */
    private void fireAuthChangeListener(boolean isLoggedIn) {
        if(_authenticationListener == null) return;

        Result<AuthSession> result = isLoggedIn ? new Result<>(true, authSession) : new Result<AuthSession>(new Result.Error("Logged out"));

        for(AuthenticationChangeListener listener : _authenticationListener){
            listener.onAuthChange(result);
        }
    }


    /**
     * Session callback interface.
     */
    public interface SessionCallback {
        /**
         * Receives the stored session after the server accepts a sign-in or sign-up.
         */
        void successSignIn(AuthSession authSession);
        /**
         * Called instead of successSignIn when the reply marks the user as new.
         */
        void newUser(String loginMethod, Param... params);
        /**
         * Receives a null credential, an unverified phone, a request failure or an unreadable
         * reply.
         */
        void fail(Result.Error error);
    }

}
