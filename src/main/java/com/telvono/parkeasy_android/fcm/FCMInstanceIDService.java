/*
 * Handles Firebase token rotation. onNewToken logs the new token, posts it to the backend under
 * the current login and passes it to MixPanel. It then hands the token to the one registered
 * FcmTokenReceiver. That receiver is held in a single static field, so registering replaces any
 * earlier receiver and unregistering clears it for every caller. sendRegistrationToServer is
 * static so code outside the service can push a token with any Context.
 */
package com.telvono.parkeasy_android.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telvono.parkeasy_android.authentication.AuthSession;
import com.telvono.parkeasy_android.authentication.AuthSessionImpl;
import com.telvono.parkeasy_android.event_report.MixPanel;
import com.telvono.parkeasy_android.generic_class_interface.Result;
import com.telvono.parkeasy_android.helpers.HttpRequestHandler;
import com.telvono.parkeasy_android.helpers.ParkeasyHttpHandler;

public class FCMInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    private static FcmTokenReceiver fcmTokenCallback;

    /**
     * Called when a new FCM token is generated; sends it to the server and MixPanel
     * and notifies the registered receiver.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Firebase Refreshed token: " + token);

        sendRegistrationToServer(this, token);

        MixPanel.updateFcmToken(this, token);

        // Reads the static field once, so an unregister that runs between the null check and the
        // call still leaves this local reference non-null.
        FcmTokenReceiver callback = fcmTokenCallback;
        if(callback != null){
            callback.onTokenRefreshed(token);
        }
    }

    public static void sendRegistrationToServer(Context context, String newToken) {
        AuthSession session = AuthSessionImpl.getCurrentAuthSession(context);

        if(session != null){
            // A session missing any of UUID, session ID or token skips the request without logging
            // anything; only a null session logs the not-logged-in message.
            if(session.getUuid() != null && session.getSessionId() != null && session.getSessionToken() != null){
                ParkeasyHttpHandler handler = new ParkeasyHttpHandler(com.telvono.parkeasy_android.enums.Url.UPDATE_FCM_TOKEN, new ParkeasyHttpHandler.ParkeasyRestResponse() {
                    @Override
                    public void onRequestSuccess(String response) {
                        Log.v(TAG, "FCM token updated");
                    }

                    @Override
                    public void onRequestFail(Result.Error error) {
                        Log.v(TAG, "FCM token update fail: " + error.getErrorMessage());
                    }
                });

                // The session is attached to the request and the token is sent as the fcm_id
                // parameter of a POST; success and failure are only logged.
                handler.putAuthSession(session);
                handler.putParameter("fcm_id", newToken);


                handler.requestMethod(HttpRequestHandler.HttpMethod.POST).makeRequest();
            }
        }
        else{
            Log.d(TAG, "FCM token update fail, not logged in");
        }

    }

    public static synchronized void registerFcmTokenReceiver(FcmTokenReceiver callback){
        fcmTokenCallback = callback;
    }

    public static synchronized void unregisterFcmReceiver(){
        fcmTokenCallback = null;
    }

    public interface FcmTokenReceiver{
        void onTokenRefreshed(String token);
    }
}
