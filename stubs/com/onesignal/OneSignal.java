package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal v4 push and in-app messaging client (the served 3.13.0 lacks these
 * calls, and the service can't be reached here). It sends and shows nothing: logs go to the Android
 * log, and setting the external user id answers that push took it.
 */
public final class OneSignal {

    private static final String TAG = "OneSignal";

    public enum LOG_LEVEL { VERBOSE }

    private OneSignal() {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String appId) {
    }

    public static void setInAppMessageClickHandler(OSInAppMessageClickHandler handler) {
    }

    public static void onesignalLog(LOG_LEVEL level, String message) {
        Log.v(TAG, message);
    }

    public static void setExternalUserId(String externalId, OSExternalUserIdUpdateCompletionHandler handler) {
        try {
            handler.onSuccess(new JSONObject().put("push", new JSONObject().put("success", true)));
        } catch (JSONException e) {
            handler.onFailure(new ExternalIdError(e.getMessage()));
        }
    }

    public static void setEmail(String email) {
    }

    public interface OSInAppMessageClickHandler {

        void inAppMessageClicked(OSInAppMessageAction action);
    }

    public interface OSExternalUserIdUpdateCompletionHandler {

        void onSuccess(JSONObject results);

        void onFailure(ExternalIdError error);
    }

    public static class ExternalIdError {

        private final String message;

        ExternalIdError(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ExternalIdError{message='" + message + "'}";
        }
    }
}
